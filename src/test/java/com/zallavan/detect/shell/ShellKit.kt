package com.zallavan.detect.shell

import com.zallavan.detect.declareComponentActivity
import android.content.res.Configuration
import android.os.LocaleList
import androidx.activity.ComponentActivity
import com.zallavan.detect.app
import com.zallavan.detect.data.license.DeviceClock
import com.zallavan.detect.data.license.LicenseRepository
import com.zallavan.detect.data.license.TrustedClock
import com.zallavan.detect.data.secure.SecureStore
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Locale
import org.junit.rules.ExternalResource

/** A licence issuer made inside the test: its own EC key pair, tokens in the app's wire format. */
internal class TestLicensor {
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val publicKey = pair.public

    /** Times in epoch milliseconds (the token carries seconds). */
    fun token(issued: Long, warnFrom: Long, goodUntil: Long, limit: String = "", sub: String = "demo", org: Int = 42, v: Int = 1) =
        sign("""{"v":$v,"org":$org,"sub":"$sub","iat":${issued / 1000},"warn_from":${warnFrom / 1000},""" +
            """"good_until":${goodUntil / 1000},"limited_by":"$limit","note":"extra"}""")

    fun sign(payload: String): String {
        val bytes = payload.toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(bytes); sign() }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString(bytes) + "." + b64.encodeToString(signature)
    }
}

internal class MemoryStore : SecureStore {
    val values = HashMap<String, String>()
    override suspend fun get(key: String) = values[key]
    override suspend fun put(key: String, value: String) { values[key] = value }
    override suspend fun clear(key: String) { values.remove(key) }
}

internal class FakeDevice(var wall: Long, var uptime: Long = 1_000, var boot: Int = 1) : DeviceClock {
    override fun wallClock() = wall
    override fun uptime() = uptime
    override fun bootCount() = boot
}

/** A repository as the container builds it, but trusting [licensor]'s key. */
internal fun testRepository(licensor: TestLicensor, device: FakeDevice, store: MemoryStore = MemoryStore()) =
    LicenseRepository(store, TrustedClock(store, device), licensor.publicKey)

internal const val DAY = 24L * 60 * 60 * 1000
internal const val T0 = 1_800_000_000_000L

/** [id] in [language], as the app's resources give it. */
internal fun text(language: String, id: Int, vararg args: Any): String =
    app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocales(LocaleList(Locale.forLanguageTag(language))) })
        .getString(id, *args)

/** Declares ComponentActivity, which the app's manifest lacks, so the compose rule can launch it. */
class ComponentActivityDeclared : ExternalResource() {
    override fun before() = declareComponentActivity()
}
