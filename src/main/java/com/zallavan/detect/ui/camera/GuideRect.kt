package com.zallavan.detect.ui.camera

/** Axis-aligned centered rectangle the stack/person should fall inside, in pixels. */
internal data class GuideRect(val left: Float, val top: Float, val width: Float, val height: Float) {
    /**
     * Derived from left and width, so left 100 and width 800 give right 900.
     */
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
