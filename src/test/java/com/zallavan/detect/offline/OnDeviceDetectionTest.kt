package com.zallavan.detect.offline

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.zallavan.detect.CaptureRoute
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.models.StoredModel
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.review.COUNT_TAG
import com.zallavan.detect.ui.theme.StackCountTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnDeviceDetectionTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The packaged manifest does not declare ComponentActivity (ui-test-manifest is not merged). */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test fun aPhotoIsCountedOnTheDevice() = standInServer().use {
        rememberSession()
        val store = app.container.modelStore
        store.remember(Shape.entries.map { shape ->
            val file = File("stubs/models/${shape.wire}.onnx").copyTo(store.weights(shape))
            StoredModel(shape.wire, file.length(), file.lastModified())
        })
        Diagnostics.verbose = true
        runBlocking { app.container.processingModePreference.select(ProcessingMode.OFFLINE) }
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("OfflineTiming").any { it.msg == "warm-up done for circle" } }

        compose.setContent { StackCountTheme { CaptureRoute(app.container, "demo", Language.EN, Theme.LIGHT, LicenseState.Ok) } }
        compose.onNodeWithContentDescription("Gallery").performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val pick = generateSequence { shadow.nextStartedActivityForResult }.first()
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(discs(File(app.cacheDir, "discs.jpg")))))

        compose.awaitNode(hasTestTag(COUNT_TAG), 30_000)
        compose.onNodeWithTag(COUNT_TAG).assertTextEquals("7")
        compose.awaitNode(hasTextExactly("On device · Accelerator CPU"))

        // A shape change warms the other model; low memory lets it go.
        runBlocking { app.container.shapePreference.select(Shape.SQUARE) }
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("OfflineTiming").any { it.msg == "warm-up done for square" } }
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("OfflineTiming").any { it.msg == "offline model released (system asked)" } }
        Diagnostics.verbose = false
    }

    /**
     * A 320×160 photo (letterboxed into the stand-in model's 320 square with 80 px bands) with
     * seven dark discs, each centred on one of the model's 16 px cells.
     */
    private fun discs(file: File): File {
        val bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(230, 230, 225))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 30, 40) }
        for (i in 0 until 7) canvas.drawCircle(8f + 32f * (i + 1), if (i % 2 == 0) 40f else 104f, 6f, paint)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }
}
