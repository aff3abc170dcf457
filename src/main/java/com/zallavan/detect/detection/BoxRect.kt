package com.zallavan.detect.detection

/** A box's position on the canvas, in pixels. */
data class BoxRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val centerX: Float get() = left + width / 2f
    val centerY: Float get() = top + height / 2f

    /**
     * Computed from the stored fields, so a copy with new left or width stays consistent.
     */
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
