package com.zallavan.detect.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import kotlin.math.min

/**
 * Horizontal/vertical inset from the parent bounds for the overlay rectangle (10% per edge).
 */
internal const val GUIDE_MARGIN_FRACTION = 0.10f

/** Dim veil outside the guide frame. */
private const val GUIDE_DIM_ALPHA = 0.4f
private const val GUIDE_OUTLINE_ALPHA = 0.5f
// Backdrop behind the hint labels: a semi-transparent black so the white labels stay legible
// over the live preview.
private const val GUIDE_LABEL_BACKDROP_ALPHA = 0.4f

private val GUIDE_RADIUS = 24.dp
private val GUIDE_STROKE = 1.5.dp

// Bracket corner-highlight rendering.
private val GUIDE_CORNER_ARM = 28.dp
private val GUIDE_CORNER_STROKE = 3.dp

/** Vertical clearance reserved around the hint labels. */
internal val GUIDE_LABEL_GAP = 12.dp

/** Guide rectangle inset by [GUIDE_MARGIN_FRACTION] on each edge of the container, in pixels. */
internal fun guideFrameRect(width: Float, height: Float): GuideRect {
    // Margins scale per axis, so a 1000×2000 px container gives margins of 100 and 200 and an
    // 800×1600 rect at (100, 200).
    val marginX = width * GUIDE_MARGIN_FRACTION
    val marginY = height * GUIDE_MARGIN_FRACTION
    // The clamp keeps width and height non-negative if the fraction reaches 0.5 or more. At 0.10
    // it has no effect for non-negative input.
    return GuideRect(
        left = marginX,
        top = marginY,
        width = (width - 2f * marginX).coerceAtLeast(0f),
        height = (height - 2f * marginY).coerceAtLeast(0f),
    )
}

/**
 * Camera guide overlay: dims everything outside a centered rectangle and shows hint labels.
 * Decorative only — camera preview is sibling content in the same Box.
 */
@Composable
fun GuideFrame(modifier: Modifier = Modifier) {
    // clipToBounds keeps the veil and strokes from drawing outside the container.
    BoxWithConstraints(
        modifier =
            modifier
                .clipToBounds(),
    ) {
        // These are pixel sizes from the constraints. The Canvas fills the same bounds, so the
        // rect's coordinates match its drawing space.
        val width = with(LocalDensity.current) { maxWidth.toPx() }
        val height = with(LocalDensity.current) { maxHeight.toPx() }
        val rect = guideFrameRect(width, height)

        val whole = stringResource(R.string.camera_guide_whole)
        val standing = stringResource(R.string.camera_guide_standing)
        val labelStyle =
            MaterialTheme.typography.bodySmall.copy(color = Color.White, textAlign = TextAlign.Center)
        val sidePadding = 24.dp

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = sidePadding, vertical = GUIDE_LABEL_GAP),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Dark backdrop behind the white label so it stays readable over a busy live preview.
                Box(
                    modifier =
                        Modifier
                            .background(Color.Black.copy(alpha = GUIDE_LABEL_BACKDROP_ALPHA))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(text = whole, style = labelStyle)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                Box(
                    modifier =
                        Modifier
                            .background(Color.Black.copy(alpha = GUIDE_LABEL_BACKDROP_ALPHA))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(text = standing, style = labelStyle)
                }
            }
        }

        // Declared after the Column, so the veil and outline paint on top of the labels.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawGuide(rect)
        }
    }
}

/**
 * Paints the centered rectangle: a dim veil cut out around [rect] (rounded path clipped out with a
 * difference clip), then a light outline, plus subtle bracket corner highlights.
 */
internal fun DrawScope.drawGuide(rect: GuideRect) {
    // A zero-width or zero-height rect draws nothing at all, not even the veil, so the preview
    // stays undimmed.
    if (rect.width <= 0f || rect.height <= 0f) return

    val radiusPx = GUIDE_RADIUS.toPx()
    val topLeft = Offset(rect.left, rect.top)
    val size = Size(rect.width, rect.height)

    // 1. Dim everything except the rounded rect (difference clip): fill the whole canvas with the
    //    rounded rect punched out.
    val path = Path().apply { addRoundRect(RoundRect(Rect(topLeft, size), CornerRadius(radiusPx))) }
    clipPath(path, clipOp = ClipOp.Difference) {
        drawRect(color = Color.Black.copy(alpha = GUIDE_DIM_ALPHA))
    }

    // 2. Light outline of the rect itself.
    drawRoundRect(
        color = Color.White.copy(alpha = GUIDE_OUTLINE_ALPHA),
        topLeft = topLeft,
        size = size,
        cornerRadius = CornerRadius(radiusPx),
        style = Stroke(width = GUIDE_STROKE.toPx()),
    )

    // 3. Subtle corner brackets (short L-shaped arms at each corner). Arm length clamps to the
    //    rect so brackets never overlap on small phones / narrow widths.
    val arm = min(GUIDE_CORNER_ARM.toPx(), min(rect.width, rect.height) / 2f - radiusPx)
    // At density 2 the radius is 48 px and the arm cap is 56 px. An 800×1600 rect keeps 56, while
    // a 100 px wide one gets 50 − 48 = 2. If half the short side is below the radius, the arm goes
    // negative and clamps to 0, leaving only the corner curves.
    drawCorners(rect = rect, radiusPx = radiusPx, arm = arm.coerceAtLeast(0f))
}

private fun DrawScope.drawCorners(rect: GuideRect, radiusPx: Float, arm: Float) {
    val bracketStroke = Stroke(width = GUIDE_CORNER_STROKE.toPx())
    val l = rect.left
    val t = rect.top
    val r = rect.right
    val b = rect.bottom

    // One path holds all four brackets. Each moveTo starts a new subpath, so the brackets are not
    // joined along the edges.
    val brackets = Path()
    // Top-left
    brackets.moveTo(l, t + radiusPx + arm)
    brackets.lineTo(l, t + radiusPx)
    // The control point sits at the sharp corner, so this quadratic curve follows the rounded
    // outline only approximately.
    brackets.quadraticTo(l, t, l + radiusPx, t)
    brackets.lineTo(l + radiusPx + arm, t)
    // Top-right
    brackets.moveTo(r - radiusPx - arm, t)
    brackets.lineTo(r - radiusPx, t)
    brackets.quadraticTo(r, t, r, t + radiusPx)
    brackets.lineTo(r, t + radiusPx + arm)
    // Bottom-right
    brackets.moveTo(r, b - radiusPx - arm)
    brackets.lineTo(r, b - radiusPx)
    brackets.quadraticTo(r, b, r - radiusPx, b)
    brackets.lineTo(r - radiusPx - arm, b)
    // Bottom-left
    brackets.moveTo(l + radiusPx + arm, b)
    brackets.lineTo(l + radiusPx, b)
    brackets.quadraticTo(l, b, l, b - radiusPx)
    brackets.lineTo(l, b - radiusPx - arm)

    drawPath(brackets, color = Color.White, style = bracketStroke)
}
