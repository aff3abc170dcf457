/*
 * Checks the update rules in isolation. UpdateChecker's throttle and version comparison come
 * first, then the Updates state machine with its dismissal and failure cases. UpdateDownloader's
 * resume and hash check run against the server from standInServer(). Last is the same-app rule in
 * PackageIdentity and UpdateInstaller. The collaborators are plain lambdas, so the clock, the
 * release answer and the download and install outcomes are all scripted by the test. The release
 * helper builds each AppRelease from a version code alone.
 */
package com.zallavan.detect.update

import com.zallavan.detect.forgetFileProviderRoots
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.zallavan.detect.app
import com.zallavan.detect.data.api.AppRelease
import com.zallavan.detect.data.api.UpdateApi
import com.zallavan.detect.standInServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * release(18) has version name "1.18", size 1 and sha "00"; the expected Available states
     * below are derived from these values.
     */
    private fun release(code: Int, sha: String = "00", size: Long = 1) = AppRelease(code, "1.$code", size, sha)

    @Test fun theCheckerAsksAtMostEverySixHoursUnlessForced() = runBlocking {
        var now = 1_000L
        var asked = 0
        var answer: AppRelease? = release(18)
        // Installed version 17. The fetch lambda counts its calls and returns whatever answer
        // holds at that moment.
        val checker = UpdateChecker(17, { asked++; answer }, { now })
        assertEquals(18, checker.check()?.versionCode)
        // One millisecond short of six hours after the first ask, the checker stays inside its
        // interval and returns the cached 18 without asking.
        now += 6 * 60 * 60 * 1000 - 1
        answer = null
        assertEquals(18, checker.check()?.versionCode) // still the cached answer
        assertEquals(1, asked)
        // At exactly six hours it asks again (asked becomes 2) and gets null.
        now += 1
        assertNull(checker.check())
        answer = release(17)
        // A forced check asks a third time, and 17 is not newer than the installed 17, so the
        // result is null.
        assertNull(checker.check(force = true)) // not newer than the installed 17
        assertEquals(3, asked)
    }

    @Test fun dismissHidesThatVersionUntilAnotherIsFound() = runBlocking {
        var answer = release(18)
        var apk: File? = null
        // With minInterval 0 every check asks. The second lambda returns apk as the download
        // result, so null means a failed download.
        val updates = Updates(UpdateChecker(17, { answer }, { 0L }, minInterval = 0), { _, _ -> apk }, { true }, {}, { false })
        updates.check()
        assertEquals(UpdateState.Available("1.18", 1), updates.state.value)
        updates.dismiss()
        updates.check()
        // The same version 18 found again stays hidden after dismiss.
        assertNull(updates.state.value)
        answer = release(19)
        updates.check()
        // A different version, 19, clears the dismissal.
        assertEquals(UpdateState.Available("1.19", 1), updates.state.value)

        // A failed download and a refused install both end Failed.
        updates.start()
        assertEquals(UpdateState.Failed, updates.state.value)
        apk = File(app.cacheDir, "x.apk")
        updates.start()
        assertEquals(UpdateState.Failed, updates.state.value)
    }

    @Test fun theDownloadResumesAndMustMatchItsHash() = standInServer().use { server ->
        runBlocking {
            val served = File("stubs/data/stackcount-18.apk").readBytes()
            // Lower-case hex SHA-256 of the served file, the form the release carries it in.
            val sha = MessageDigest.getInstance("SHA-256").digest(served).joinToString("") { "%02x".format(it) }
            val dir = File(app.cacheDir, "update")
            val api = UpdateApi(app.container.httpClient) { server.url }
            val downloader = UpdateDownloader(dir, api::download)

            // A partial of 100 bytes resumes (Range) from there.
            dir.mkdirs()
            // The partial is named stackcount-<code>.part inside the update directory.
            File(dir, "stackcount-18.part").writeBytes(served.copyOf(100))
            val progress = ArrayList<Float>()
            val apk = downloader.fetch(release(18, sha, served.size.toLong()), progress::add)!!
            assertTrue(apk.readBytes().contentEquals(served))
            // The first progress report is 100 / size, so the 100 bytes already present were
            // counted toward the total.
            assertEquals(100f / served.size, progress.first(), 1e-6f)
            assertEquals(1f, progress.last())

            // A wrong hash refuses the file and drops the partial; the next try starts over.
            assertNull(downloader.fetch(release(19, "ab".repeat(32), served.size.toLong())) {})
            assertFalse(File(dir, "stackcount-19.part").exists())
            // A partial longer than the release is dropped, not resumed.
            File(dir, "stackcount-20.part").writeBytes(ByteArray(served.size + 5))
            // A partial 5 bytes longer than the release still ends as a file of exactly the served
            // size.
            assertEquals(served.size.toLong(), downloader.fetch(release(20, sha, served.size.toLong())) {}!!.length())
        }
    }

    @Test fun onlyAPackageOfThisSameAppIsInstalled() {
        val ours = PackageIdentity("com.zallavan.detect", setOf("a"))
        // The signer sets must be equal. An extra signer fails, a missing signer fails and a
        // different package fails. Two empty sets match.
        assertTrue(PackageIdentity("com.zallavan.detect", setOf("a")).isTheSameAppAs(ours))
        assertFalse(PackageIdentity("com.zallavan.detect", setOf("a", "b")).isTheSameAppAs(ours))
        assertFalse(PackageIdentity("com.zallavan.detect", emptySet()).isTheSameAppAs(ours))
        assertFalse(PackageIdentity("com.other", setOf("a")).isTheSameAppAs(ours))
        assertTrue(PackageIdentity("com.zallavan.detect", emptySet()).isTheSameAppAs(ours.copy(signatures = emptySet())))

        // Through the package manager: our signer against the archive's.
        val pm = shadowOf(app.packageManager)
        // The installed app is made to report the signer "0a0b".
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a0b")
        val apk = File(app.cacheDir, "update/stackcount-18.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val installer = UpdateInstaller(app)
        forgetFileProviderRoots()
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy("0c0d") })
        // The archive signed by a different signer is refused, and no activity is started.
        assertFalse(installer.install(apk))
        assertNull(shadowOf(app).nextStartedActivity)
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy("0a0b") })
        // Once the signers match, the two identities compare equal and the install proceeds.
        assertEquals(ourIdentity(app), archiveIdentity(app, apk))
        assertTrue(installer.install(apk))
    }

    /**
     * Robolectric creates the SigningInfo, and its shadow sets the signature list to one Signature
     * built from the hex string.
     */
    private fun signedBy(hex: String): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
}
