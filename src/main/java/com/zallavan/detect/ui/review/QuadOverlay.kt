/*
 * Edits a quadrilateral whose corners are stored as percentages of the canvas size. QuadOverlay
 * dims everything outside the shape, tints the inside, dashes the outline and draws a handle at
 * each corner. Gestures go through dragCorners: cornerAt picks the corner under the press, and
 * each drag delta is turned into percent, added to a local copy of the quad and reported through
 * onQuadChange. quadPath and toOffset map percent to pixels the same way, as value / 100 times the
 * width or height.
 */
package com.zallavan.detect.ui.review

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max

import com.zallavan.detect.detection.QUAD_HANDLE_DOT
import com.zallavan.detect.detection.QUAD_HANDLE_HIT
import com.zallavan.detect.detection.QuadPoint
import com.zallavan.detect.detection.clampQuadPoint
import com.zallavan.detect.detection.dragToQuadPercent
import com.zallavan.detect.detection.moveCorner
import com.zallavan.detect.detection.quadHandleRadius

// Drawing
private const val MASK_ALPHA = 0.5f
private const val FILL_ALPHA = 0.10f
/**
 * Stroke widths and dash lengths below are in dp, so they are converted with toPx before drawing.
 */
private const val OUTLINE_STROKE = 1.5f
private const val DASH_ON = 5f
private const val DASH_OFF = 4f
private const val HANDLE_STROKE = 2f

internal const val QUAD_TAG = "region_quad"

/**
 * Interactive region-quad editor. Corner positions are percentages of the overlay's size; corners
 * are drag handles and the area outside the quad is dimmed.
 */
@Composable
internal fun QuadOverlay(
    quad: List<QuadPoint>,
    zoom: Float,
    modifier: Modifier = Modifier,
    onQuadChange: (List<QuadPoint>) -> Unit = {},
) {
    val primary = MaterialTheme.colorScheme.primary
    val background = MaterialTheme.colorScheme.surface
    // pointerInput restarts only when zoom changes, so the running gesture reads the latest quad
    // through this state instead of the one it started with.
    val currentQuad = rememberUpdatedState(quad)
    Canvas(
        modifier = modifier
            .semantics { testTag = QUAD_TAG }
            .pointerInput(zoom) { dragCorners(zoom, { currentQuad.value }, onQuadChange) },
    ) {
        val outline = quadPath(quad)
        // For example, zoom 3 draws the 1.5dp outline at 0.5dp in canvas units, while zoom 0.5 is
        // raised to 1 so strokes never get thicker.
        val strokeZoom = max(1f, zoom) // keep strokes constant on-screen at any zoom
        // Difference clipping keeps the dimming rectangle only outside the quad.
        clipPath(outline, ClipOp.Difference) {
            drawRect(Color.Black.copy(alpha = MASK_ALPHA))
        }
        drawPath(outline, color = primary.copy(alpha = FILL_ALPHA))
        drawPath(
            outline,
            color = primary,
            style = Stroke(width = OUTLINE_STROKE.dp.toPx() / strokeZoom, pathEffect = PathEffect.dashPathEffect(floatArrayOf(DASH_ON.dp.toPx() / strokeZoom, DASH_OFF.dp.toPx() / strokeZoom))),
        )
        quad.forEach { corner ->
            val center = Offset(corner.x / 100f * size.width, corner.y / 100f * size.height)
            // The drawn handle uses QUAD_HANDLE_DOT, but touch hits use QUAD_HANDLE_HIT in cornerAt.
            val handleRadius = quadHandleRadius(QUAD_HANDLE_DOT, strokeZoom) / 100f * size.minDimension
            // The handle is filled with the surface color first, so its ring sits on an opaque dot
            // rather than on the tint or the mask.
            drawCircle(background, handleRadius, center)
            drawCircle(primary, handleRadius, center, style = Stroke(width = HANDLE_STROKE.dp.toPx() / strokeZoom))
        }
    }
}

/** Drags the corner under the first pointer down, reporting each moved quad. */
private suspend fun PointerInputScope.dragCorners(
    zoom: Float,
    quad: () -> List<QuadPoint>,
    onQuadChange: (List<QuadPoint>) -> Unit,
) = awaitEachGesture {
    // A press that another handler has already consumed does not start a corner drag.
    val down = awaitFirstDown(requireUnconsumed = true)
    // A press away from every corner ends this gesture and leaves the event unconsumed.
    val index = cornerAt(down.position, quad(), zoom, size) ?: return@awaitEachGesture
    down.consume()
    // Each delta is added to the corner's last moved position, so the movements build up across
    // events.
    var current = quad()
    drag(down.id) { change ->
        val drag = change.positionChange()
        val corner = current[index]
        current = current.moveCorner(
            index,
            clampQuadPoint(
                corner.x + dragToQuadPercent(drag.x, size.width.toFloat()),
                corner.y + dragToQuadPercent(drag.y, size.height.toFloat()),
            ),
        )
        // The callback runs once per movement event, so the caller receives every intermediate
        // quad.
        onQuadChange(current)
        change.consume()
    }
}

private fun cornerAt(
    position: Offset,
    quad: List<QuadPoint>,
    zoom: Float,
    size: IntSize,
): Int? {
    val width = size.width
    // Before layout the size is zero, so no corner can be hit.
    if (width == 0 || size.height == 0) return null
    // Unlike the drawing code, this passes zoom to quadHandleRadius without raising it to 1. The
    // percent is taken of the smaller side; for example, 5 on a 400 by 800 area gives 20 px.
    val hitRadius = quadHandleRadius(QUAD_HANDLE_HIT, zoom) / 100f * minOf(width, size.height)
    // Among corners within reach, the nearest wins, and an exact tie keeps the lower index. An
    // empty quad yields null.
    return quad.indices
        .map { index -> index to (position - quad[index].toOffset(size)).getDistance() }
        .filter { (_, distance) -> distance <= hitRadius }
        .minByOrNull { (_, distance) -> distance }
        ?.first
}

private fun QuadPoint.toOffset(size: IntSize): Offset = Offset(x / 100f * size.width, y / 100f * size.height)

fun DrawScope.quadPath(quad: List<QuadPoint>): Path =
    Path().apply {
        quad.forEachIndexed { i, c ->
            val x = c.x / 100f * size.width
            val y = c.y / 100f * size.height
            // The first corner starts the outline and close joins the last corner back to it.
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }
