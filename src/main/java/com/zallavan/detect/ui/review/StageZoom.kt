/*
 * Holds the review stage's zoom and pan as Compose state and draws the small control that changes
 * them. The stage reports two sizes through `measureContent` and `measureViewport`, and gestures
 * and taps go through `transform`, `step` or `reset`. Every change except `reset` ends in
 * `clampToBounds`, which bounds pan against the zoomed content and the viewport. Both sizes stay
 * `Size.Zero` until they are measured, so any clamping before then uses zero sizes. `ZoomPill`
 * reads `zoom`, `canZoomIn` and `canZoomOut` to show the percentage and enable its buttons.
 */
package com.zallavan.detect.ui.review

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.detection.MAX_ZOOM
import com.zallavan.detect.detection.MIN_ZOOM
import com.zallavan.detect.detection.clampPan
import com.zallavan.detect.detection.clampZoom
import com.zallavan.detect.ui.theme.Elevation
import com.zallavan.detect.ui.theme.Radius
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.classCount
import kotlin.math.roundToInt

/**
 * Owns the stage's live zoom and pan plus the two sizes pan is clamped against: the content's *true*
 * (un-zoomed) size and the viewport. Pan is clamped against the zoomed content and the viewport.
 */
internal class StageZoom {
    /**
     * Snapshot state, so any composable or graphics layer that reads it updates when it changes.
     * The private setter keeps writes inside this class.
     */
    var zoom by mutableFloatStateOf(1f)
        private set
    var pan by mutableStateOf(Offset.Zero)
        private set

    /**
     * These are plain fields, not state: they only feed `clampToBounds`, so changing them causes
     * no recomposition by itself.
     */
    private var content = Size.Zero
    private var viewport = Size.Zero

    /**
     * These drive the enabled flags of the pill's buttons, so a button disables once `zoom`
     * reaches its limit.
     */
    val canZoomOut get() = zoom > MIN_ZOOM
    val canZoomIn get() = zoom < MAX_ZOOM

    /** The photo's true, un-zoomed layout size, measured from the constrained content. */
    fun measureContent(size: Size) {
        content = size
        // A new size can change how far pan may go at the current zoom, so pan is clamped again
        // right away.
        clampToBounds()
    }

    /** The stage window's size — the screen holding the photo. */
    fun measureViewport(size: Size) {
        viewport = size
        clampToBounds()
    }

    /**
     * `zoomChange` is a factor that multiplies the zoom and `panChange` is an offset that adds to
     * the pan. The zoom is updated first, so the clamp uses the newly zoomed content size.
     */
    fun transform(zoomChange: Float, panChange: Offset) {
        zoom = clampZoom(zoom * zoomChange)
        pan += panChange
        clampToBounds()
    }

    /**
     * Adds to the zoom instead of multiplying: from 1.0, `step(ZOOM_STEP)` gives 1.25 before
     * `clampZoom`.
     */
    fun step(delta: Float) {
        zoom = clampZoom(zoom + delta)
        clampToBounds()
    }

    /**
     * Writes the values directly, without going through `clampZoom` or `clampToBounds`.
     */
    fun reset() {
        zoom = 1f
        pan = Offset.Zero
    }

    /**
     * Each axis is clamped on its own against the content scaled by the current zoom. For example,
     * content 400 wide at zoom 1.5 is compared as 600 against the viewport width.
     */
    private fun clampToBounds() {
        val x = clampPan(pan.x, content.width * zoom, viewport.width)
        val y = clampPan(pan.y, content.height * zoom, viewport.height)
        pan = Offset(x, y)
    }
}

/** `testTag` on the zoom-level readout. */
const val ZOOM_LEVEL_TAG = "zoom_level"

/** How much one `+`/`−` tap changes the zoom. */
internal const val ZOOM_STEP = 0.25f

/** A [StageZoom] remembered across recompositions. */
@Composable
internal fun rememberStageZoom(): StageZoom = remember { StageZoom() }

/**
 * The zoom "pill": `[−] 100% [+]`. The buttons step [state] and tapping the
 * percentage resets it.
 */
@Composable
internal fun ZoomPill(
    state: StageZoom,
    modifier: Modifier = Modifier,
) {
    // Shadow, fill and border all share `Shapes.button`, so the pill's outline matches its shadow.
    Row(
        modifier = modifier
            .shadow(Elevation.md, Shapes.button)
            .background(MaterialTheme.colorScheme.surface, Shapes.button)
            .border(1.dp, MaterialTheme.colorScheme.outline, Shapes.button)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `remember(state)` keeps the same lambda across recompositions and makes a new one only
        // when a different `StageZoom` is passed in.
        ZoomButton(
            icon = R.drawable.ic_minus,
            label = stringResource(R.string.review_zoom_out),
            enabled = state.canZoomOut,
            onClick = remember(state) { { state.step(-ZOOM_STEP) } },
        )
        // Tapping the percentage resets the zoom.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.sm))
                .clickable(
                    onClickLabel = stringResource(R.string.review_zoom_reset),
                    onClick = remember(state) { { state.reset() } },
                )
                .defaultMinSize(minWidth = 56.dp, minHeight = 36.dp)
                .padding(horizontal = 10.dp)
                .semantics { testTag = ZOOM_LEVEL_TAG },
            contentAlignment = Alignment.Center,
        ) {
            // Shows the zoom as a whole percentage: 1.25 reads "125%", and 0.333 rounds to "33%".
            Text(
                text = "${(state.zoom * 100f).roundToInt()}%",
                style = classCount.copy(fontSize = 12.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        ZoomButton(
            icon = R.drawable.ic_plus,
            label = stringResource(R.string.review_zoom_in),
            enabled = state.canZoomIn,
            onClick = remember(state) { { state.step(ZOOM_STEP) } },
        )
    }
}

/**
 * The icon's description is null and the label is set on the button's semantics, so the button is
 * described once by its label.
 */
@Composable
private fun ZoomButton(
    @DrawableRes icon: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
