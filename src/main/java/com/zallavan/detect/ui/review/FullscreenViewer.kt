package com.zallavan.detect.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zallavan.detect.R
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.QuadPoint
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.theme.Radius

/** Icon alpha for a disabled control. */
private const val DISABLED_ALPHA = 0.35f

/** Control fill: a translucent white wash with a hairline edge. */
private val GlassFill = Color.White.copy(alpha = 0.12f)
/**
 * Also used for the expand chip's border.
 */
private val GlassEdge = Color.White.copy(alpha = 0.2f)

/** Translucent black fill of the expand chip. */
private val ChipFill = Color.Black.copy(alpha = 0.5f)

/** The overlay touch target round the glyph. */
private val ControlButtonSize = 44.dp

/** Size of the expand chip. */
private val ExpandChipSize = 40.dp

/**
 * Full-screen review of one photo, shown in a [Dialog] that spans the whole window
 * (no platform default width, no decor fitting), with zoom controls and a close button.
 *
 * This owns the zoom for the session and renders from [decoded]; it loads nothing of its own.
 * It lifts [quad] rather than owning it: edits are reported through [onQuadChange].
 */
@Composable
internal fun FullscreenViewer(
    photo: ReviewPhoto,
    boxes: List<DetectionBox>,
    shape: Shape,
    onClose: () -> Unit,
    decoded: ImageBitmap?,
    quad: List<QuadPoint>? = null,
    onQuadChange: (List<QuadPoint>) -> Unit = {},
) {
    // Back press, outside tap and the close button all end through onClose, so the caller sees one
    // dismissal path.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            decorFitsSystemWindows = false,
            usePlatformDefaultWidth = false,
        ),
        content = { Content(photo, decoded, boxes, shape, onClose, quad, onQuadChange) },
    )
}

@Composable
private fun Content(
    photo: ReviewPhoto,
    decoded: ImageBitmap?,
    boxes: List<DetectionBox>,
    shape: Shape,
    onClose: () -> Unit,
    quad: List<QuadPoint>?,
    onQuadChange: (List<QuadPoint>) -> Unit,
) {
    // Remembered inside the dialog content, so the zoom lasts only while the dialog is shown.
    val zoom = rememberStageZoom()
    // Pinch zoom and pan drive the stage camera; rotation is ignored.
    val transform = rememberTransformableState { change, offset, _ -> zoom.transform(change, offset) }

    // The viewport is measured on every size change, so the zoom always has the current window
    // size for its pan limits.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { zoom.measureViewport(it.toSize()) }
            // canPan is a lambda: the gate reads zoom at the gesture, never as composition input.
            .transformable(transform, canPan = { zoom.zoom > 1f }),
        contentAlignment = Alignment.Center,
    ) {
        ReviewPhotoBox(photo, zoom, decoded) {
            BoxesOverlay(
                boxes = boxes,
                shape = shape,
                reveal = 1f,
                zoom = zoom.zoom,
                modifier = Modifier.fillMaxSize(),
            )
            // A null quad means no quad editing; only then is the quad overlay left out.
            if (quad != null) {
                QuadOverlay(
                    quad = quad,
                    zoom = zoom.zoom,
                    modifier = Modifier.fillMaxSize(),
                    onQuadChange = onQuadChange,
                )
            }
        }

        // Declared after the photo box, so the close button draws above the photo and gets touches
        // before it.
        GlassButton(
            icon = R.drawable.ic_close,
            label = stringResource(R.string.review_fullscreen_close),
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
        )
        // The outer 20 dp bottom padding sits outside the glass pill; the 4 dp after the border is
        // inset inside it.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp)
                .background(GlassFill, CircleShape)
                .border(1.dp, GlassEdge, CircleShape)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled at the lower zoom bound; the icon stays visible but dimmed.
            GlassButton(
                icon = R.drawable.ic_minus,
                label = stringResource(R.string.review_zoom_out),
                onClick = { zoom.step(-ZOOM_STEP) },
                enabled = zoom.canZoomOut,
                framed = false,
            )
            // Reset has no enabled gate and can always be pressed, even at the default zoom.
            GlassButton(
                icon = R.drawable.ic_refresh,
                label = stringResource(R.string.review_zoom_reset),
                onClick = zoom::reset,
                framed = false,
            )
            // Disabled at the upper zoom bound.
            GlassButton(
                icon = R.drawable.ic_plus,
                label = stringResource(R.string.review_zoom_in),
                onClick = { zoom.step(ZOOM_STEP) },
                enabled = zoom.canZoomIn,
                framed = false,
            )
        }
    }
}

/**
 * An icon button at the control size, optionally framed by a glass circle.
 *
 * A disabled button stays visible with its icon dimmed.
 */
@Composable
private fun GlassButton(
    icon: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    framed: Boolean = true,
) {
    // Size comes before the frame, so the glass circle covers the whole 44 dp touch target rather
    // than only the glyph.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(ControlButtonSize)
            .then(
                if (framed) Modifier
                    .background(GlassFill, CircleShape)
                    .border(1.dp, GlassEdge, CircleShape)
                else Modifier,
            )
            // The label is described on the button itself rather than on the icon.
            .semantics(mergeDescendants = false) { contentDescription = label },
        enabled = enabled,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null, // stated on the parent, so the read does not double up
            tint = Color.White.copy(alpha = if (enabled) 1f else DISABLED_ALPHA),
        )
    }
}

/**
 * A small rounded translucent-black chip labelled for opening the fullscreen viewer.
 */
@Composable
fun ExpandChip(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Resolved here because stringResource is composable and the semantics block below is not.
    val describedBy = stringResource(R.string.review_fullscreen)
    // Fill and border share one shape, so the edge follows the fill's rounded corners.
    val chipModifier = modifier
        .size(ExpandChipSize)
        .background(ChipFill, RoundedCornerShape(Radius.md))
        .border(1.dp, GlassEdge, RoundedCornerShape(Radius.md))
    IconButton(
        onClick = onClick,
        modifier = chipModifier.semantics { contentDescription = describedBy },
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_expand),
            contentDescription = null, // stated on the parent; see GlassButton
            tint = Color.White,
        )
    }
}
