package com.zallavan.detect.ui.review

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.zallavan.detect.detection.clampPan
import com.zallavan.detect.detection.clampZoom

/**
 * Owns the stage's live zoom and pan plus the two sizes pan is clamped against: the content's *true*
 * (un-zoomed) size and the viewport. Pan is clamped against the zoomed content and the viewport.
 */
internal class StageZoom {
    var zoom by mutableFloatStateOf(1f)
        private set
    var pan by mutableStateOf(Offset.Zero)
        private set

    /**
     * Both stay zero until measured.
     */
    private var content = Size.Zero
    private var viewport = Size.Zero

    val canZoomOut get() = zoom > 1f
    val canZoomIn get() = zoom < 10f

    /** The photo's true, un-zoomed layout size, measured from the constrained content. */
    fun measureContent(size: Size) {
        // Each new size re-clamps the current pan.
        content = size
        clampToBounds()
    }

    /** The stage window's size — the screen holding the photo. */
    fun measureViewport(size: Size) {
        viewport = size
        clampToBounds()
    }

    fun transform(zoomChange: Float, panChange: Offset) {
        // Pinch changes multiply: at 2x a change of 1.5 asks for 3x before clampZoom.
        zoom = clampZoom(zoom * zoomChange)
        pan += panChange
        clampToBounds()
    }

    fun step(delta: Float) {
        zoom = clampZoom(zoom + delta)
        clampToBounds()
    }

    fun reset() {
        zoom = 1f
        pan = Offset.Zero
    }

    private fun clampToBounds() {
        // Pan is bounded by the zoomed content, e.g. 400 wide at 2x counts as 800 against the
        // viewport.
        val x = clampPan(pan.x, content.width * zoom, viewport.width)
        val y = clampPan(pan.y, content.height * zoom, viewport.height)
        pan = Offset(x, y)
    }
}
