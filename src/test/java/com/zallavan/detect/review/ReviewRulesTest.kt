/*
 * Checks the review-screen rules by calling them with fixed inputs and comparing the outputs. One
 * StageZoom instance is driven through measure, transform and step, and one export is rendered
 * through ResultRenderer onto a native-graphics Robolectric bitmap. The tests do not depend on
 * each other. Inside the StageZoom sequence, order matters: transform and step act on the zoom and
 * pan left by the call before, after both sizes are measured.
 */
package com.zallavan.detect.review

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.zallavan.detect.data.image.ResultRenderer
import com.zallavan.detect.detection.*
import com.zallavan.detect.ui.review.StageZoom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The review screen's rules: region quad, zoom and pan, box reveal, threshold steps, export layout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewRulesTest {
    /**
     * Builds a box with class "c" and score 0.9 in fractions of the photo; the height defaults to
     * the width, so one size gives a square box.
     */
    private fun box(x: Float, y: Float, w: Float, h: Float = w) = DetectionBox("c", 0.9f, x, y, w, h)

    @Test fun theRegionHoldsBoxesByTheirCentreAndItsCornersStayOnThePhoto() {
        // Quad coordinates are percentages of the photo: DEFAULT_QUAD holds the centre (50, 50)
        // but not (5, 50) or (50, 95).
        assertEquals(listOf(true, false, false), listOf(50f to 50f, 5f to 50f, 50f to 95f).map { (x, y) -> pointInQuad(x, y, DEFAULT_QUAD) })
        val triangle = listOf(QuadPoint(0f, 0f), QuadPoint(100f, 0f), QuadPoint(0f, 100f))
        assertEquals(listOf(true, false), listOf(pointInQuad(20f, 20f, triangle), pointInQuad(60f, 60f, triangle)))
        // An empty polygon contains no point, and the call does not fail.
        assertEquals(false, pointInQuad(50f, 50f, emptyList()))
        val straddling = box(0.08f, 0.4f, 0.1f) // left edge outside, centre at 13% inside
        // insideQuad judges each box by its centre. The first box's centre is at 0.05 + 0.05 =
        // 10%, which falls outside, so only the straddling box at 13% is kept.
        assertEquals(listOf(straddling), listOf(box(0.05f, 0.4f, 0.1f), straddling).insideQuad(DEFAULT_QUAD))

        // Each axis is clamped on its own into 0..100, so -5 becomes 0 and 120 becomes 100.
        assertEquals(QuadPoint(0f, 100f), clampQuadPoint(-5f, 120f))
        val moved = QuadPoint(20f, 20f)
        // An out-of-range corner index such as 9 returns the quad unchanged instead of throwing.
        assertEquals(DEFAULT_QUAD, DEFAULT_QUAD.moveCorner(9, moved))
        assertEquals(listOf(DEFAULT_QUAD[0], moved) + DEFAULT_QUAD.drop(2), DEFAULT_QUAD.moveCorner(1, moved))
        // The handle radius shrinks with zoom but never grows past the base: 5.5 at zoom 0.5 stays
        // 5.5, and at zoom 2 it halves to 2.75.
        assertEquals(listOf(5.5f, 2.75f), listOf(quadHandleRadius(5.5f, 0.5f), quadHandleRadius(5.5f, 2f)))
        // A 30 px drag on a 300 px stage is 10 percent; a zero-size stage yields 0 rather than
        // dividing by zero.
        assertEquals(listOf(10f, 0f), listOf(dragToQuadPercent(30f, 300f), dragToQuadPercent(30f, 0f)))
    }

    @Test fun zoomAndPanAreClampedSoThePhotoNeverLeavesTheStage() {
        // Zoom is held within 1..10.
        assertEquals(listOf(1f, 10f, 3f), listOf(clampZoom(0.5f), clampZoom(12f), clampZoom(3f)))
        // The pan limit is half the overflow. Content of 1500 in a 1000 viewport allows ±250, so
        // 300 clamps to 250 and -300 to -250. Content of 800, smaller than the viewport, allows no
        // pan.
        assertEquals(listOf(250f, -250f, 0f), listOf(clampPan(300f, 1500f, 1000f), clampPan(-300f, 1500f, 1000f), clampPan(300f, 800f, 1000f)))
        // On screen (times the zoom) the stroke thins with zoom down to 0.6.
        for ((z, onScreen) in listOf(1f to 2.5f, 2f to 1.25f, 10f to 0.6f, 0.5f to 2.5f)) assertEquals(onScreen, boxStrokeWidth(z) * maxOf(1f, z), 1e-5f)

        val zoom = StageZoom()
        zoom.measureViewport(Size(1000f, 1000f))
        zoom.measureContent(Size(1000f, 750f))
        // At zoom 2 the 1000x750 content spans 2000x1500 in a 1000x1000 viewport, giving limits of
        // 500 and 250, so the requested pan ends at (500, 250).
        zoom.transform(2f, Offset(900f, 900f))
        assertEquals(2f to Offset(500f, 250f), zoom.zoom to zoom.pan)
        // The zoom settles at 10, the top of the range.
        zoom.transform(10f, Offset.Zero)
        assertEquals(10f, zoom.zoom)
        // A large negative step takes zoom to its floor of 1. There the 1000x750 content fits the
        // viewport, so the pan limit, and with it the pan, becomes zero.
        zoom.step(-20f)
        assertEquals(1f to Offset.Zero, zoom.zoom to zoom.pan)
    }

    @Test fun boxesRevealInAStaggeredWaveThatEndsWithinHalfASecond() {
        // The first box always starts at 0 ms. Delay grows with index but is capped at 350 ms:
        // index 4 of 5 waits 120 ms, while indices 20 and 100 both wait 350.
        assertEquals(listOf(0, 0, 120, 350, 350), listOf(boxDelayMs(0, 5), boxDelayMs(0, 1), boxDelayMs(4, 5), boxDelayMs(20, 21), boxDelayMs(100, 101)))
        // Box 0 is half visible at 75 ms, so its fade lasts 150 ms. The 0.8 for box 1 at 150 ms
        // fits a 30 ms delay with 120 of 150 ms faded. Box 4 starts at 120 ms, so it is still 0 at
        // 100 ms.
        assertEquals(listOf(0f, 0.5f, 0.8f, 1f, 0f), listOf(boxAlphaAt(0f, 0, 5), boxAlphaAt(75f, 0, 5), boxAlphaAt(150f, 1, 5), boxAlphaAt(1000f, 4, 5), boxAlphaAt(100f, 4, 5)))
    }

    @Test fun theThresholdSnapsToTwentiethsWithinTheSliderRange() {
        // Values snap to the nearest 0.05 within 0.05..0.95: 0.47 goes down to 0.45, 0.48 up to
        // 0.5, 0.01 up to 0.05, and 0.99 down to 0.95.
        assertEquals(listOf(0.45f, 0.5f, 0.05f, 0.95f), listOf(0.47f, 0.48f, 0.01f, 0.99f).map { snapConf(it) })
        // Steps count only the stops between the two ends, as Compose Slider reads its steps
        // parameter.
        assertEquals(17, CONF_SLIDER_STEPS) // 19 values from 0.05 to 0.95
    }

    @Test fun theExportAddsACaptionBarAndDrawsTheBoxesInTheirShape() {
        // A 3000 px wide photo gets a 545 px bar and a 5 px stroke, and a 600 px photo a 2 px
        // stroke. A 545 px bar gets a font size and padding of 273, about half its height.
        assertEquals(listOf(545, 5, 2, 273, 273), listOf(exportBarHeight(3000), exportStroke(3000), exportStroke(600), exportBarFontSize(545), exportBarPadding(545)))
        val photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val boxes = listOf(box(0.25f, 0.25f, 0.5f))
        val square = ResultRenderer().render(photo, boxes, Shape.SQUARE, Color.RED)
        val circle = ResultRenderer().render(photo, boxes, Shape.CIRCLE, Color.RED)
        // The width is kept, and the 109 rows added under the 400 px photo are the caption bar.
        assertEquals(600 to 509, square.width to square.height)
        // The box spans 150..450 by 100..300 px. Its left edge at (150, 200) is red, while the
        // middle (300, 200) stays white, so boxes are outlines. The bar at (595, 505) is black.
        assertEquals(listOf(Color.RED, Color.WHITE, Color.BLACK), listOf(square.getPixel(150, 200), square.getPixel(300, 200), square.getPixel(595, 505)))
        // The circle leaves the corner of its bounding square at (151, 101) white but paints its
        // leftmost point (150, 200) red.
        assertEquals(listOf(Color.WHITE, Color.RED), listOf(circle.getPixel(151, 101), circle.getPixel(150, 200)))
    }
}
