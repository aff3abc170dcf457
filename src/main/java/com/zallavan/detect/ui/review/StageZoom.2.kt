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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.ui.theme.Elevation
import com.zallavan.detect.ui.theme.Radius
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.classCount
import kotlin.math.roundToInt

/** `testTag` on the zoom-level readout. */
const val ZOOM_LEVEL_TAG = "zoom_level"

/** How much one `+`/`−` tap changes the zoom. */
private const val ZOOM_STEP = 0.25f

/** A [StageZoom] remembered across recompositions. */
@Composable
fun rememberStageZoom(): StageZoom = remember { StageZoom() }

/**
 * The zoom "pill": `[−] 100% [+]`. The buttons step [state] and tapping the
 * percentage resets it.
 */
@Composable
fun ZoomPill(
    state: StageZoom,
    modifier: Modifier = Modifier,
) {
    // Shadow comes before background and border, so it draws outside the pill. The padding comes
    // last, so it insets the content inside the border.
    Row(
        modifier = modifier
            .shadow(Elevation.md, Shapes.button)
            .background(MaterialTheme.colorScheme.surface, Shapes.button)
            .border(1.dp, MaterialTheme.colorScheme.outline, Shapes.button)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lambda is remembered per state, so the same instance is reused across recompositions
        // and is rebuilt only when a different StageZoom is passed.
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
            // Shows zoom as a rounded whole percent; for example, 1.25 shows "125%" and 0.999
            // shows "100%".
            Text(
                text = "${(state.zoom * 100f).roundToInt()}%",
                style = classCount.copy(fontSize = 12.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The button is disabled whenever canZoomIn is false, so taps never call step past that
        // point.
        ZoomButton(
            icon = R.drawable.ic_plus,
            label = stringResource(R.string.review_zoom_in),
            enabled = state.canZoomIn,
            onClick = remember(state) { { state.step(ZOOM_STEP) } },
        )
    }
}

@Composable
private fun ZoomButton(
    @DrawableRes icon: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The label is set in the button's semantics, so it reaches accessibility services even though
    // the icon itself is marked decorative.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
    ) {
        // The null contentDescription leaves the label on the IconButton alone, so a screen reader
        // announces it once rather than twice.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
