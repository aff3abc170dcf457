package com.zallavan.detect.detection

/**
 * A detection box in canvas pixels.
 *
 * [scale] grows the box about its center.
 */
fun DetectionBox.rectIn(
    width: Float,
    height: Float,
    scale: Float = 1f,
): BoxRect {
    val w = this.w * width * scale
    val h = this.h * height * scale
    // The center uses the unscaled size, so scale grows the box about a fixed point.
    val cx = (x + this.w / 2f) * width
    val cy = (y + this.h / 2f) * height
    return BoxRect(cx - w / 2f, cy - h / 2f, w, h)
}
