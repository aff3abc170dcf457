// Stands in for Android's "AndroidKeyStore" JCA provider, which a Robolectric host lacks:
// the app's data/secure/KeystoreSecureStore asks for KeyStore.getInstance("AndroidKeyStore")
// and KeyGenerator.getInstance("AES", "AndroidKeyStore") with a KeyGenParameterSpec, and
// encrypts with AES/GCM/NoPadding. Here the keys are software AES keys kept in this JVM's
// memory under their aliases (nothing is written to disk); the cipher itself is the JDK's.
//
// Registered for every test JVM by surefire's argLine
// -Djava.security.properties=stubs/keystore.security (see that file), so it is in place
// before any Robolectric sandbox starts and before StackCountApp.onCreate runs. The classes
// are loaded by the JVM's system class loader, outside the sandbox; the sandbox's
// KeyGenParameterSpec is therefore read by reflection, not by type.
package com.zallavan.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Host stand-in for Android's AndroidKeyStore: software keys kept in memory") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** One key and when it was made. */
    private class Entry(val key: Key, val created: Date)

    /** The "AndroidKeyStore" KeyStore: every instance sees the same in-memory entries. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Android's keystore is loaded with load(null); there is no file to read.
            if (stream != null) throw IllegalArgumentException("$NAME is loaded with load(null)")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (entries[alias]?.key as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("$NAME does not import encoded keys")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("$NAME stand-in holds secret keys only")
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("$NAME cannot be stored to a stream")
        }
    }

    /**
     * KeyGenerator "AES" of the "AndroidKeyStore" provider: initialised with a KeyGenParameterSpec,
     * it makes a random key of the spec's size (256 bits when unset) and keeps it under the
     * spec's alias, as Android's keystore does.
     */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw InvalidParameterException("$NAME needs a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw InvalidParameterException("$NAME needs a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            // android.security.keystore.KeyGenParameterSpec, read by reflection (see the top of this file).
            val alias = runCatching { spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String? }.getOrNull()
                ?: throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec with an alias, got ${spec.javaClass.name}")
            val size = runCatching { spec.javaClass.getMethod("getKeySize").invoke(spec) as Int }.getOrDefault(-1)
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw InvalidAlgorithmParameterException("AES key size $size is not 128, 192 or 256")
            }
            this.alias = alias
            this.bits = if (size == -1) 256 else size
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("$NAME KeyGenerator is not initialised")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[alias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** All keys of this JVM, by alias. */
        private val entries = ConcurrentHashMap<String, Entry>()
    }
}
