package com.zallavan.detect.detection

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Projects model-space (letterboxed) coordinates back into the source frame's
 * normalized 0-1 space — the inverse of what the letterbox does on the way in.
 *
 * Pure geometry, so it is testable on the JVM.
 */
class LetterboxFit(val srcWidth: Int, val srcHeight: Int, val size: Int) {
    /** Source → the square side the model actually receives. */
    val scale: Float = minOf(size.toFloat() / srcWidth, size.toFloat() / srcHeight)

    /** Pixel size of the source once fitted into the square, before padding. */
    val scaledWidth: Int = (srcWidth * scale).roundToInt()
    val scaledHeight: Int = (srcHeight * scale).roundToInt()

    /** Black bands on each side, in model-space pixels. */
    val padX: Int = (size - scaledWidth) / 2
    /**
     * For 1920×1080 into 640: scale 1/3, scaled 640×360, so padX 0 and padY (640 - 360) / 2 = 140.
     * Integer division leaves any odd pixel on the far side.
     */
    val padY: Int = (size - scaledHeight) / 2

    /** Source pixel → letterbox (model-space) pixel. */
    fun letterboxX(x: Float): Float = padX + x * scale

    fun letterboxY(y: Float): Float = padY + y * scale

    /** Letterbox pixel → normalized 0-1 fraction of the source frame; may fall outside when a box runs off-frame. */
    fun xFraction(letterboxX: Float): Float = (letterboxX - padX) / (scale * srcWidth)

    /**
     * Divides by the scaled source size, not size, so 140 maps to 0 and 500 to 1 in that example.
     */
    fun yFraction(letterboxY: Float): Float = (letterboxY - padY) / (scale * srcHeight)

    /**
     * One kept box as the app's normalized top-left box, clamped to the source frame.
     * [cls] is used verbatim.
     */
    fun toDetectionBox(
        box: ScoredBox,
        cls: String,
    ): DetectionBox {
        val x0 = clamp01(xFraction(box.left))
        val y0 = clamp01(yFraction(box.top))
        // Right and bottom are clamped before subtracting, so an off-frame box is cropped rather
        // than shifted, and max keeps w and h at zero or above.
        return DetectionBox(
            cls = cls,
            conf = clamp01(box.score),
            x = x0,
            y = y0,
            w = max(0f, clamp01(xFraction(box.right)) - x0),
            h = max(0f, clamp01(yFraction(box.bottom)) - y0),
        )
    }
}
