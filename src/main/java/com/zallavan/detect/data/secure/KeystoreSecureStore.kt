package com.zallavan.detect.data.secure

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.first

/**
 * [SecureStore] over the app's Preferences [DataStore]: each value is encrypted with AES/GCM under a
 * key that never leaves the Android keystore, and only the ciphertext is written to [dataStore].
 */
class KeystoreSecureStore(private val dataStore: DataStore<Preferences>) : SecureStore {

    /** Loaded from the keystore, or generated there on first use. */
    private val secretKey: SecretKey by lazy { loadOrCreateKey() }

    override suspend fun get(key: String): String? {
        val stored = dataStore.data.first()[preferenceKey(key)] ?: return null
        return decrypt(stored)
    }

    override suspend fun put(key: String, value: String) {
        val sealed = encrypt(value)
        dataStore.edit { it[preferenceKey(key)] = sealed }
    }

    override suspend fun clear(key: String) {
        dataStore.edit { it.remove(preferenceKey(key)) }
    }

    // The prefix keeps these entries apart from the plain preferences in the same file.
    private fun preferenceKey(key: String) = stringPreferencesKey(PREFIX + key)

    private fun loadOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .build(),
        )
        return generator.generateKey()
    }

    /** `base64(iv):base64(ciphertext)`; the keystore picks a fresh IV for every value. */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val sealed = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + SEPARATOR +
            Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /**
     * Null when the value cannot be opened, e.g. the key was replaced after a reinstall: an
     * unreadable secret is as good as none.
     */
    private fun decrypt(stored: String): String? = try {
        val iv = Base64.decode(stored.substringBefore(SEPARATOR), Base64.NO_WRAP)
        val sealed = Base64.decode(stored.substringAfter(SEPARATOR), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        String(cipher.doFinal(sealed), Charsets.UTF_8)
    } catch (_: GeneralSecurityException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "stackcount_secure_store"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BITS = 256
        const val TAG_BITS = 128
        const val PREFIX = "secure_"
        const val SEPARATOR = ':'
    }
}
