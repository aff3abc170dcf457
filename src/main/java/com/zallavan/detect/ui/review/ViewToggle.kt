/*
 * Renders a two-tab toggle that picks which CanvasView the review canvas shows: ViewToggle draws a
 * shadowed, outlined container, and the private Tab draws each option inside it. No state is held
 * here. The caller passes the current view and gets the chosen one through onSelect, so the
 * highlight moves only once the caller recomposes with the new value. Each Tab compares its own
 * value with the current one to set its selected state, its colours and whether a tap does
 * anything.
 */
package com.zallavan.detect.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.ui.theme.Elevation
import com.zallavan.detect.ui.theme.Radius
import com.zallavan.detect.ui.theme.Shapes

/**
 * Only raises short tabs to this height and does not cap a taller label.
 */
private val TAB_MIN_HEIGHT = 32.dp

/**
 * ORIGINAL / ANNOTATED tab pair for switching the review canvas view, grouped as one
 * selectable group with its own content description.
 */
@Composable
fun ViewToggle(
    view: CanvasView,
    onSelect: (CanvasView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved here because stringResource is composable and cannot be called inside the plain
    // semantics lambda below.
    val viewDescription = stringResource(R.string.review_view)
    // Shadow comes before background so it draws behind the filled surface. The 3 dp padding
    // insets the tabs inside the 1 dp border.
    Row(
        modifier = modifier
            .shadow(Elevation.md, shape = Shapes.button)
            .background(MaterialTheme.colorScheme.surface, Shapes.button)
            .border(1.dp, MaterialTheme.colorScheme.outline, Shapes.button)
            .padding(3.dp)
            .selectableGroup()
            .semantics { contentDescription = viewDescription },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Call order sets on-screen order: ORIGINAL first, then ANNOTATED, 2 dp apart.
        Tab(CanvasView.ORIGINAL, view, onSelect, stringResource(R.string.review_original))
        Tab(CanvasView.ANNOTATED, view, onSelect, stringResource(R.string.review_annotated))
    }
}

@Composable
private fun Tab(
    value: CanvasView,
    current: CanvasView,
    onSelect: (CanvasView) -> Unit,
    label: String,
) {
    // Selection drives the inverted fill, the accessibility selected state, and the click guard,
    // so tapping the active tab sends no onSelect call.
    val selected = value == current
    Row(
        modifier = Modifier
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = { if (!selected) onSelect(value) },
            )
            .background(
                if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent,
                RoundedCornerShape(Radius.sm),
            )
            .heightIn(min = TAB_MIN_HEIGHT)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selected text takes the background colour to stand out on the onSurface fill. Unselected
        // text uses onSurfaceVariant over a transparent tab.
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
