/*
 * Follows one update through MainActivity, from the banner raised by the check on resume to the
 * installer intent. The steps are dismissing it, bringing it back from About, downloading, the
 * install-permission state and its settings screen, and then the VIEW intent for the package.
 * Robolectric's package manager shadow supplies the install permission and the archive's package
 * info, which the steps switch mid-test. The order matters: the permission is granted only after
 * the first tap has shown the permission state. The second tap on the same banner is then what
 * opens the installer.
 */
package com.zallavan.detect.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.hasText
import com.zallavan.detect.forgetFileProviderRoots
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zallavan.detect.MainActivity
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun bannerDownloadsAsksForPermissionThenOpensTheInstaller() = standInServer().use {
        rememberSession()
        forgetFileProviderRoots()
        val pm = shadowOf(app.packageManager)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The check on resume finds release 18 (1.1.0) on the stand-in server.
            val available = "Version 1.1.0 is available (0 MB). Tap to download."
            // Twenty seconds covers app start plus the first check on resume.
            compose.awaitNode(hasText(available), 20_000)
            // Dismissed, it comes back only through About's "check for updates".
            compose.onNodeWithContentDescription("Dismiss").performClick()
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("About").performClick()
            compose.onNodeWithText("Check for updates").performClick()
            compose.awaitNode(hasText(available))
            // Tapping the banner starts the download; the permission state appears only after it
            // has finished.
            compose.onNodeWithText(available).performClick()

            // Without the install permission: the permission state and the settings screen.
            compose.awaitNode(hasText("Allow installing updates. Tap to open settings."))
            // Takes the first started activity that opens the unknown-sources settings, skipping
            // any others.
            val settings = generateSequence { shadowOf(app).nextStartedActivity }
                .first { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            // The settings intent names this package through a package: URI.
            assertEquals("package:com.zallavan.detect", settings.dataString)

            // Allowed, and the download is this same app: the system installer gets it.
            val apk = File(app.cacheDir, "update/stackcount-18.apk")
            // The cached download is byte for byte the served file, so it was complete before the
            // permission state showed.
            assertArrayEquals(File("stubs/data/stackcount-18.apk").readBytes(), apk.readBytes())
            pm.setCanRequestPackageInstalls(true)
            // The archive reports this app's package name, which the installer requires before it
            // starts the intent.
            pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = "com.zallavan.detect" })
            compose.onNodeWithText("Allow installing updates. Tap to open settings.").performClick()
            compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(app).nextStartedActivity
            // The installer gets a content URI from the app's files authority, mapping the same
            // cache path, together with the read grant it needs to open it.
            assertEquals("content://com.zallavan.detect.files/update/stackcount-18.apk", install.dataString)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
