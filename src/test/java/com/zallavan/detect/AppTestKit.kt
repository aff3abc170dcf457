package com.zallavan.detect

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.zallavan.stubs.StandInServer
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric built it (StackCountApp.onCreate has run). */
val app: StackCountApp get() = ApplicationProvider.getApplicationContext()

/** Starts the stand-in server on a free loopback port and points the app's server setting at it. */
fun standInServer(): StandInServer {
    val server = StandInServer(File("stubs")).start()
    runBlocking { app.container.serverAddress.override(server.url) }
    return server
}

/** Signs in through the app's own repository, so the next start restores the session. */
fun rememberSession(username: String = "demo", password: String = "demo-pass") = runBlocking {
    app.container.authRepository.login(username, password)
}

/**
 * Robolectric's native graphics runtime is not safe for image decoding off its main thread: Coil's
 * decodes on worker threads have aborted the test JVM (JniConstants "Class not found"). Tests that
 * show stored photos have Coil load them in the caller's context, the composition on the main thread.
 */
fun loadImagesOnTheMainThread() =
    SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).coroutineContext(EmptyCoroutineContext).build())

/** Waits until a node matching [matcher] exists. */
fun ComposeTestRule.awaitNode(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * FileProvider caches its roots per authority in a static map, and Robolectric gives every test a
 * new data directory in the same class loader: drop the roots an earlier test left.
 */
internal fun forgetFileProviderRoots() =
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

/** Declares ComponentActivity, which the app's manifest lacks, so a compose rule or scenario can launch it. */
fun declareComponentActivity() {
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}
