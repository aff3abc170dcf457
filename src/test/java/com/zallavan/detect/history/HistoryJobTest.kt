package com.zallavan.detect.history

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.zallavan.detect.MainActivity
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.loadImagesOnTheMainThread
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.review.COUNT_TAG
import com.zallavan.detect.ui.review.FEEDBACK_COMMENT_TAG
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A small real JPEG: a light square on a dark ground. */
internal fun jpeg(width: Int = 64, height: Int = 48): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.DKGRAY)
        // The square covers the middle half on each axis, for example 16..48 by 12..36 at the
        // default 64x48.
        drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, android.graphics.Paint().apply { color = Color.WHITE })
    }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/**
 * The boxes sit at x = 0, 0.2, 0.4 and onward, each 0.15 wide, so no two overlap. The class
 * follows the shape, and the count equals the number of confidences.
 */
internal fun detected(shape: Shape, vararg confs: Float) = DetectionResult(
    null, shape,
    confs.mapIndexed { i, conf -> DetectionBox(if (shape == Shape.CIRCLE) "round" else "square", conf, 0.2f * i, 0.1f, 0.15f, 0.15f) },
    0.25f, confs.size,
)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class HistoryJobTest {
    // An empty rule, because ActivityScenario launches the activity inside the test, after the
    // session is stored.
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun storedRunsListPageOpenAndComeBackWhileTheLicenceBlocks() = standInServer().use {
        loadImagesOnTheMainThread()
        rememberSession()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The licence ends Blocked here; history stays reachable: empty first, then seeded runs,
            // with the badge counting demo's runs only.
            compose.awaitNode(hasText("Your history is still available."), 20_000)
            compose.onNodeWithContentDescription("History").performClick()
            compose.awaitNode(hasText("No counts yet"))
            Espresso.pressBack()
            // Waits until back has closed the empty history before seeding runs.
            compose.waitUntil { compose.onAllNodes(hasText("No counts yet")).fetchSemanticsNodes().isEmpty() }

            val history = app.container.localHistory
            runBlocking {
                // The oldest run: squares, a stored threshold of 0.5 and feedback.
                val oldest = history.save("demo", jpeg(), detected(Shape.SQUARE, 0.9f, 0.8f, 0.3f), ProcessingMode.ONLINE)!!
                // A stored threshold of 0.5 leaves two of the three boxes (0.9 and 0.8), which
                // later shows as 2 pcs and 50%.
                history.setConf(oldest, 0.5f)
                history.setFeedback(oldest, FeedbackRating.UP, "neat stack")
                // Sleeps of 2 ms keep the saves apart in time; the oldest run must stay last,
                // where only Load more reaches it.
                repeat(49) { Thread.sleep(2); history.save("demo", jpeg(), detected(Shape.CIRCLE, 0.9f), ProcessingMode.ONLINE) }
                // The newest run has lost its photo.
                Thread.sleep(2)
                val gone = history.save("demo", jpeg(), detected(Shape.CIRCLE), ProcessingMode.ONLINE)!!
                // The file is deleted by the id save returned, which leaves a record without its
                // photo.
                File(app.filesDir, "history/$gone.jpg").delete()
                // A run for another user must not appear in demo's list or badge.
                history.save("anna", jpeg(), detected(Shape.CIRCLE, 0.9f), ProcessingMode.ONLINE)
            }
            compose.onNodeWithContentDescription("History").performClick()
            // The badge counts demo's 51 runs: the oldest, 49 circle runs and the one without a
            // photo; anna's run is not counted.
            compose.awaitNode(hasText("51"))
            // The run without a photo was saved with no boxes, so it reads 0 pcs.
            compose.awaitNode(hasText("0 pcs"))
            compose.onNodeWithText("0 pcs").performClick()
            compose.awaitNode(hasText("The photo of this count is no longer on the device."))

            // The first page holds 50; "load more" brings the oldest.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Load more"))
            compose.onNodeWithText("Load more").performClick()
            // Only the oldest run shows 2 pcs; each circle run has a single box.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("2 pcs"))
            compose.onNodeWithText("2 pcs").performClick()

            // The stored run opens with its own shape, threshold and feedback.
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("2")
            compose.onNodeWithText("Detection · Squares").assertExists()
            // The run's stored threshold of 0.5 shows as 50%.
            compose.onNodeWithText("50%").assertExists()
            compose.onNodeWithTag(FEEDBACK_COMMENT_TAG).assert(hasText("neat stack"))

            // Back returns to the capture screen, not to the sheet.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitNode(hasText("Your history is still available."))
            // Neither the history list nor the result sheet stays on screen.
            assertEquals(0, compose.onAllNodes(hasText("Load more")).fetchSemanticsNodes().size)
            assertEquals(0, compose.onAllNodes(hasTestTag(COUNT_TAG)).fetchSemanticsNodes().size)
        }
    }
}
