/*
 * Feeds hand-made PhotoQuality values and DetectionBox lists to the pure detection rules and
 * checks the exact outcome. Most cases sit just on one side or the other of a threshold, so moving
 * a limit fails a case.
 */
package com.zallavan.detect.capture

import com.zallavan.detect.detection.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** Photo quality thresholds and advice, the suggested threshold, visible and nested boxes. */
class QualityRulesTest {
    /**
     * A quality that passes every check; each case copies it and changes one or two measures.
     */
    private val good = PhotoQuality(0.5f, 0.5f, 0f, 0.9f, 0.5f, 0.3f, 500f, 5)

    private fun box(conf: Float, x: Float, y: Float, w: Float, h: Float = w) = DetectionBox("c", conf, x, y, w, h)

    @Test fun adviceTakesTheFirstFailingMeasureAtItsThreshold() {
        assertEquals(null, advice(good))
        // Each failing case also spoils a later measure, which shows the order: dark, bright,
        // blurry, far, low contrast, low confidence. An extent of 0 with no boxes draws no advice,
        // and low confidence needs at least three boxes.
        val cases = listOf(
            good.copy(brightness = 0.19f, sharpness = 10f) to Advice.TOO_DARK,
            good.copy(brightness = 0.20f) to null,
            good.copy(brightness = 0.86f) to Advice.TOO_BRIGHT,
            good.copy(brightness = 0.85f) to null,
            good.copy(sharpness = 119f, extent = 0.1f) to Advice.BLURRY,
            good.copy(sharpness = 120f) to null,
            good.copy(extent = 0.24f, contrast = 0.05f) to Advice.TOO_FAR,
            good.copy(extent = 0f, boxCount = 0, meanConf = 0f) to null,
            good.copy(contrast = 0.09f, meanConf = 0.1f) to Advice.LOW_CONTRAST,
            good.copy(meanConf = 0.44f, boxCount = 3) to Advice.LOW_CONFIDENCE,
            good.copy(meanConf = 0.44f, boxCount = 2) to null,
        )
        for ((quality, expected) in cases) assertEquals(quality.toString(), expected, advice(quality))
    }

    @Test fun qualityIsMeasuredOnTheVisibleBoxesAndSharpnessAroundThem() {
        val edge = box(0.9f, 0f, 0f, 0.5f)
        val inner = box(0.8f, 0.5f, 0.5f, 0.4f)
        val nested = box(0.95f, 0.1f, 0.1f, 0.1f)
        val faint = box(0.2f, 0.95f, 0f, 0.05f)
        // At threshold 0.3 faint drops out, and nested drops because it lies inside edge, which
        // leaves edge and inner.
        val q = listOf(edge, inner, nested, faint).photoQuality(0.3f, 0.6f, 0.2f, 300f)
        assertEquals(2, q.boxCount)
        // The union spans 0 to 0.9 on both axes: 0.9 × 0.9 = 0.81.
        assertEquals(0.81f, q.extent, 1e-5f)
        assertEquals(1700f / 4096, q.coverage, 1e-6f) // 32x32 + 26x26 cells of 64x64
        assertEquals(0.5f, q.clipped) // the box at the corner
        // The mean of the two kept boxes: (0.9 + 0.8) / 2.
        assertEquals(0.85f, q.meanConf, 1e-5f)
        // The sharpness patch grows a small union to a quarter of the frame, clamped at the border.
        assertEquals(LumaRect(0, 0, 100, 200), sharpnessRegion(emptyList(), 100, 200))
        // The 10x20 px union centred at (45, 90) grows to a 50x100 patch around the same centre.
        assertEquals(LumaRect(20, 40, 70, 140), sharpnessRegion(listOf(box(0.9f, 0.4f, 0.4f, 0.1f)), 100, 200))
        // At the corner the 50x100 patch would start at (-20, -40); it is cut at the border to
        // 30x60, not shifted.
        assertEquals(LumaRect(0, 0, 30, 60), sharpnessRegion(listOf(box(0.9f, 0f, 0f, 0.1f)), 100, 200))
    }

    @Test fun theSuggestedThresholdSplitsTwoSeparateGroupsOrFallsBack() {
        // Both lists split into a low and a high group, and the threshold falls between them: 0.45
        // for the gap from 0.12 to 0.8, and 0.15 for the gap from 0.02 to 0.31.
        assertEquals(0.45f, suggestConf(listOf(0.9f, 0.1f, 0.85f, 0.12f, 0.8f)))
        assertEquals(0.15f, suggestConf(listOf(0.01f, 0.02f, 0.31f, 0.32f, 0.33f)))
        val fallbacks = listOf(
            listOf(0.1f, 0.12f, 0.8f, 0.9f, Float.NaN), // four finite
            listOf(0.1f, 0.8f, 0.85f, 0.9f, 0.95f), // one below the gap
            listOf(0.6f, 0.62f, 0.9f, 0.92f, 0.95f), // no gap inside 0.15..0.50
            listOf(0.3f, 0.32f, 0.34f, 0.36f, 0.38f), // groups closer than 0.20
        )
        // Each list fails the condition noted beside it, so the given fallback comes back.
        for (confs in fallbacks) assertEquals(confs.toString(), 0.3f, suggestConf(confs, fallback = 0.3f))
    }

    @Test fun visibleBoxesKeepTheThresholdAndDropNestedOnes() {
        val big = box(0.5f, 0f, 0f, 0.5f)
        val mostlyInside = box(0.9f, 0.42f, 0.1f, 0.1f) // 80% inside big: kept
        val deepInside = box(0.9f, 0.1f, 0.1f, 0.1f)
        // At 0.5 big survives, and deepInside, wholly within it, is dropped; at 0.51 big is
        // filtered out first, so deepInside has no container and stays.
        assertEquals(listOf(big, mostlyInside), listOf(big, mostlyInside, deepInside).visibleBoxes(0.5f))
        assertEquals(listOf(mostlyInside, deepInside), listOf(big, mostlyInside, deepInside).visibleBoxes(0.51f))

        val twinLow = box(0.6f, 0.6f, 0.6f, 0.2f)
        val twinHigh = box(0.7f, 0.6f, 0.6f, 0.2f)
        // Of two boxes in the same place, the more confident one stays.
        assertEquals(listOf(twinHigh), suppressNested(listOf(twinLow, twinHigh)))
        // With equal confidence and a different class, the first box is kept.
        assertEquals(listOf(twinLow), suppressNested(listOf(twinLow, twinLow.copy(cls = "d"))))
        val point = box(0.9f, 0.2f, 0.2f, 0f)
        val outsidePoint = box(0.9f, 0.8f, 0.1f, 0f)
        // A zero-size box is dropped when it lies inside another box and kept when it lies outside
        // all of them.
        assertEquals(listOf(big, outsidePoint), suppressNested(listOf(big, point, outsidePoint)))
    }
}
