package com.zallavan.detect.ui.review

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.zallavan.detect.detection.BOX_ANIM_TOTAL_MS
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.boxAlphaAt
import com.zallavan.detect.detection.boxStrokeWidth
import com.zallavan.detect.detection.rectIn

/** testTag on the boxes Canvas for instrumented tests. */
const val BOXES_TAG = "detection_boxes"

/** Box scale-in grows 0.96 → 1.0x over the staggered [boxAlphaAt] fade-in. */
private const val SCALE_FROM = 0.96f

/**
 * Draws detection boxes on a Canvas, animating only stroke alpha and scale.
 *
 * @param boxes stroke rects in normalized 0-1 image coordinates.
 * @param shape [Shape.CIRCLE] uses `drawOval`, any other shape `drawRect`.
 * @param reveal 0 → 1 progress of one reveal sweep over 500ms (see [rememberBoxReveal]).
 * @param zoom current canvas zoom, used to size the stroke width.
 */
@Composable
fun BoxesOverlay(
    boxes: List<DetectionBox>,
    shape: Shape,
    reveal: Float,
    zoom: Float,
    modifier: Modifier = Modifier,
) {
    val stroke = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier.semantics { testTag = BOXES_TAG }) {
        // Maps progress onto the millisecond timeline boxAlphaAt works in, the same
        // BOX_ANIM_TOTAL_MS as the tween in rememberBoxReveal, e.g. reveal 0.5 gives 250ms.
        val elapsedMs = reveal * BOX_ANIM_TOTAL_MS
        // The width depends only on zoom, so it is computed once per draw and shared by every box.
        val pathStroke = Stroke(width = boxStrokeWidth(zoom).dp.toPx())
        boxes.forEachIndexed { index, box ->
            val alpha = boxAlphaAt(elapsedMs, index, boxes.size)
            // Boxes at zero alpha are not drawn at all.
            if (alpha == 0f) return@forEachIndexed
            // Scale follows alpha: 0 gives 0.96x, 0.5 gives 0.98x, 1 gives full size.
            val scale = SCALE_FROM + (1f - SCALE_FROM) * alpha
            val rect = box.rectIn(size.width, size.height, scale)
            val topLeft = Offset(rect.left, rect.top)
            val rectSize = Size(rect.width, rect.height)
            if (shape == Shape.CIRCLE) {
                drawOval(color = stroke, topLeft = topLeft, size = rectSize, alpha = alpha, style = pathStroke)
            } else {
                drawRect(color = stroke, topLeft = topLeft, size = rectSize, alpha = alpha, style = pathStroke)
            }
        }
    }
}

/** Drives one reveal sweep: 0 → 1 over 500ms, read each frame in draw. */
@Composable
fun rememberBoxReveal(): Float {
    // remember keeps the same Animatable across recompositions, so progress is not reset to 0.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the sweep runs once on entering composition and does not replay on
        // recomposition.
        progress.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = BOX_ANIM_TOTAL_MS, easing = LinearEasing))
    }
    return progress.value
}
