package com.zallavan.detect.capture

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.zallavan.detect.CaptureRoute
import com.zallavan.detect.app
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.ui.theme.StackCountTheme
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** A phone-sized screen, as the start command uses. */
const val PHONE = "w360dp-h780dp"

/** Declares ComponentActivity, which the app's manifest lacks, so the compose rule can launch it. */
class ComponentActivityDeclared : ExternalResource() {
    override fun before() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** The capture screen behind the licence gate, wired as AppRoot wires it, for the signed-in "demo". */
fun AndroidComposeTestRule<*, out ComponentActivity>.showCaptureRoute() = setContent {
    StackCountTheme(darkTheme = false) {
        CaptureRoute(app.container, "demo", Language.EN, Theme.LIGHT, license = LicenseState.Ok)
    }
}

/** Taps Gallery and answers the photo picker with [photo], as the system picker would. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pickFromGallery(photo: File) {
    onNodeWithContentDescription("Gallery").performClick()
    val shadow = shadowOf(activity)
    val pick = generateSequence { shadow.nextStartedActivityForResult }
        .first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
    shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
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
