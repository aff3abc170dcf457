package com.zallavan.detect.capture

import com.zallavan.detect.declareComponentActivity
import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.zallavan.detect.*
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.ui.review.COUNT_TAG
import com.zallavan.detect.ui.theme.StackCountTheme
import com.zallavan.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A test on a ComponentActivity, on a phone-sized screen as the start command uses. The app's
 * manifest lacks ComponentActivity, so it is declared before the compose rule launches it.
 */
@Config(qualifiers = "w360dp-h780dp")
abstract class OnActivity {
    @get:Rule(order = 0) val declared = object : ExternalResource() {
        override fun before() = declareComponentActivity()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /** The capture screen behind the licence gate, wired as AppRoot wires it, for the signed-in "demo". */
    fun showCaptureRoute() = compose.setContent {
        StackCountTheme(darkTheme = false) {
            CaptureRoute(app.container, "demo", Language.EN, Theme.LIGHT, license = LicenseState.Ok)
        }
    }

    /** Taps Gallery and answers the photo picker with [photo], as the system picker would. */
    fun pickFromGallery(photo: File) {
        compose.onNodeWithContentDescription("Gallery").performClick()
        val shadow = shadowOf(compose.activity)
        val pick = generateSequence { shadow.nextStartedActivityForResult }
            .first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    /** Signs in, picks [photo] and waits for its result screen. */
    fun counted(photo: File = stackJpeg()) {
        rememberSession()
        showCaptureRoute()
        pickFromGallery(photo)
        compose.awaitNode(hasTestTag(COUNT_TAG))
    }

    /** Scrolled into view and clicked by its action: the CONTINUE bar may cover the bottom of the view. */
    fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * A JPEG of dark discs in a row on a light ground, one per [radii] entry, which the stand-in /detect
 * counts (smaller discs get lower confidence); a taller [height] leaves the row smaller in the frame.
 */
fun stackJpeg(vararg radii: Int = IntArray(5) { 45 }, height: Int = 240): File {
    val bitmap = Bitmap.createBitmap(120 * radii.size + 80, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(230, 230, 225))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 40, 50) }
    radii.forEachIndexed { i, r -> canvas.drawCircle(100f + 120f * i, height / 2f, r.toFloat(), paint) }
    val file = File.createTempFile("stack", ".jpg", app.cacheDir)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/** A field of the stand-in's stored detection [id], read to see what the app sent it. */
fun StandInServer.detectionField(id: String, name: String): Any? {
    fun Any.field(field: String) = javaClass.getDeclaredField(field).apply { isAccessible = true }.get(this)
    return (field("detections") as Map<*, *>)[id]?.field(name)
}
