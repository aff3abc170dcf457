/*
 * Tests LicenseRepository, LicenseToken and TrustedClock using TestLicensor, which signs tokens
 * with its own key pair, along with FakeDevice, whose wall clock, uptime and boot count can be
 * set, and MemoryStore. The repository verifies a token against a public key and a subject, stores
 * it per user, and judges it by TrustedClock's time. TrustedClock keeps a time floor in the store,
 * so a later instance never reads a time earlier than one already trusted.
 */
package com.zallavan.detect.shell

import com.zallavan.detect.data.license.LICENSE_PUBLIC_KEY_PEM
import com.zallavan.detect.data.license.LicenseClaims
import com.zallavan.detect.data.license.LicenseLimit
import com.zallavan.detect.data.license.LicenseRepository
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.data.license.LicenseToken
import com.zallavan.detect.data.license.TrustedClock
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the licence gate rests on: verdicts, renewal, token parsing and the trusted clock. */
@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    private val licensor = TestLicensor()

    @Test fun verdictsFollowWarnFromAndGoodUntilWithTheirLimit() = runBlocking {
        val device = FakeDevice(wall = T0)
        val repo = testRepository(licensor, device)
        // Before any token, stateIfKnown is null, while state answers Blocked with no limit.
        assertNull(repo.stateIfKnown("demo"))
        assertEquals(LicenseState.Blocked(null), repo.state("demo"))
        assertNull(repo.organisation("demo"))

        // Issued at T0, warns from T0 + DAY, good until T0 + 2 DAY, with limit "Offline" and
        // organisation 7, stored for demo only.
        assertTrue(repo.accept(licensor.token(T0, T0 + DAY, T0 + 2 * DAY, limit = "Offline", org = 7), "demo"))
        assertEquals(7, repo.organisation("demo"))
        assertNull(repo.organisation("anna"))
        assertEquals(LicenseState.Blocked(null), repo.state("anna"))
        // One ms before warnFrom is Ok. At warnFrom and one ms before goodUntil it is Warn, with
        // the limit and end time. At goodUntil itself it is Blocked, and the mixed-case "Offline"
        // became OFFLINE.
        val states = listOf(T0 + DAY - 1, T0 + DAY, T0 + 2 * DAY - 1, T0 + 2 * DAY).map { device.wall = it; repo.state("demo") }
        assertEquals(
            listOf(LicenseState.Ok, LicenseState.Warn(LicenseLimit.OFFLINE, T0 + 2 * DAY), LicenseState.Warn(LicenseLimit.OFFLINE, T0 + 2 * DAY), LicenseState.Blocked(LicenseLimit.OFFLINE)),
            states,
        )
        // "suspended" maps to SUSPENDED, while an empty or unrecognised limit such as "trial"
        // gives null.
        assertEquals(listOf(LicenseLimit.SUSPENDED, null, null), listOf("suspended", "", "trial").map(LicenseLimit::of))
    }

    @Test fun acceptRefusesWhatDoesNotVerifyAndChangesNothing() = runBlocking {
        val store = MemoryStore()
        val repo = testRepository(licensor, FakeDevice(wall = T0), store)
        // A fresh licensor signs with a different key, so its token fails verification.
        val forged = TestLicensor().token(T0, T0 + DAY, T0 + 2 * DAY)
        assertFalse(repo.accept(forged, "demo"))
        // A correctly signed token for another subject is refused for demo.
        assertFalse(repo.accept(licensor.token(T0, T0 + DAY, T0 + 2 * DAY, sub = "anna"), "demo"))
        // Refused tokens write nothing to the store.
        assertTrue(store.values.isEmpty())
        // Without a key nothing verifies, so everything is Blocked.
        val keyless = LicenseRepository(store, TrustedClock(store, FakeDevice(wall = T0)), null)
        assertFalse(keyless.accept(licensor.token(T0, T0 + DAY, T0 + 2 * DAY), "demo"))
        // With no key even a good token is refused, and state answers Blocked with no limit.
        assertEquals(LicenseState.Blocked(null), keyless.state("demo"))
    }

    @Test fun renewalIsAskedWhenMissingNotOkOrTwelveHoursOld() = runBlocking {
        val device = FakeDevice(wall = T0)
        val repo = testRepository(licensor, device)
        // With no token stored, a refresh is needed.
        assertTrue(repo.needsRefresh("demo"))
        repo.accept(licensor.token(T0, T0 + 10 * DAY, T0 + 20 * DAY), "demo")
        val hours = 60 * 60 * 1000L
        // Counted from the accept at T0: 12 h minus 1 ms is still fresh and exactly 12 h asks
        // again. At 11 days, past warnFrom at 10 days, it asks because the state is no longer Ok.
        val asks = listOf(0L, 12 * hours - 1, 12 * hours, 11 * DAY).map { device.wall = T0 + it; repo.needsRefresh("demo") }
        assertEquals(listOf(false, false, true, true), asks)
    }

    @Test fun tokenParsingAcceptsOnlySignedVersionOneForTheSubject() {
        val key = licensor.publicKey
        val token = licensor.token(T0, T0 + DAY, T0 + 2 * DAY, limit = "unpaid", org = 9)
        // The claims come out as org, subject, issued-at, goodUntil, warnFrom and the raw limit
        // string.
        assertEquals(LicenseClaims(9, "demo", T0, T0 + 2 * DAY, T0 + DAY, "unpaid"), LicenseToken.parse(token, key, "demo"))

        // A token is payload.signature, both base64url without padding.
        val (payload, signature) = token.split('.')
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // Changing org keeps the payload decodable but breaks the signature.
        val tampered = b64.encodeToString(Base64.getUrlDecoder().decode(payload).decodeToString().replace("\"org\":9", "\"org\":8").toByteArray()) + "." + signature
        // Refused in turn: empty, no dot, empty payload, empty signature, an extra part, an
        // undecodable signature, the tampered payload, version 2, a signed version-1 payload with
        // no warning time, and signed non-JSON.
        val refused = listOf(
            "", token.replace(".", ""), ".$signature", "$payload.", "$payload.$signature.x", "$payload.%%%", tampered,
            licensor.token(T0, T0 + DAY, T0 + 2 * DAY, v = 2),
            licensor.sign("""{"v":1,"org":1,"sub":"demo","iat":1,"good_until":3}"""),
            licensor.sign("not json"),
        )
        // assertNull takes the token as its message, so a failure names which token parsed.
        refused.forEach { assertNull(it, LicenseToken.parse(it, key, "demo")) }
        // The same good token is refused for a different subject.
        assertNull(LicenseToken.parse(token, key, "anna"))

        // The app's pinned key stays, and refuses a token this test signed.
        val pinned = LicenseToken.publicKeyFrom(LICENSE_PUBLIC_KEY_PEM)
        assertNotNull(pinned)
        assertNull(LicenseToken.parse(token, pinned!!, "demo"))
        // Malformed PEM returns null rather than throwing.
        assertNull(LicenseToken.publicKeyFrom("-----BEGIN PUBLIC KEY-----\nnot a key\n-----END PUBLIC KEY-----"))
    }

    @Test fun trustedClockCannotBeWoundBack() = runBlocking {
        val store = MemoryStore()
        // Wall clock T0, uptime 5000 ms and boot count 3.
        val device = FakeDevice(wall = T0, uptime = 5_000, boot = 3)
        val clock = TrustedClock(store, device)
        // checkpoint stores the current wall time as the floor and returns it.
        assertEquals(T0, clock.checkpoint())
        // Same process: the wall clock set back changes nothing.
        device.wall = T0 - DAY
        assertEquals(T0, clock.now())

        // A later start in the same boot adds the uptime passed since the checkpoint.
        device.uptime = 65_000
        // In the same boot, 65,000 − 5,000 = 60,000 ms of uptime since the checkpoint are added to
        // the stored floor.
        assertEquals(T0 + 60_000, TrustedClock(store, device).now())
        // After a reboot uptime restarts, so the stored floor is the bound.
        device.boot = 4
        device.uptime = 10
        assertEquals(T0, TrustedClock(store, device).now())

        // A trusted moment moves the floor on, and only a later one moves it again.
        val fresh = TrustedClock(store, device)
        // A trusted moment later than the floor raises it.
        fresh.trust(T0 + DAY)
        assertEquals(T0 + DAY, fresh.now())
        // A new instance ignores the earlier moment and still reads T0 + DAY, so the raised floor
        // was kept in the store.
        TrustedClock(store, device).run { trust(T0 + DAY / 2); assertEquals(T0 + DAY, now()) }
    }
}
