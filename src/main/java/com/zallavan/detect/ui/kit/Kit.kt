package com.zallavan.detect.ui.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.ui.theme.Controls
import com.zallavan.detect.ui.theme.Elevation
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.Spacing
import com.zallavan.detect.ui.theme.controlLabel

/**
 * Composed capture-screen primitives. A [SoftButton] always sets `contentColor` and an
 * outline border alongside the background, and a [PrimaryButton] always sets a foreground
 * for every state.
 *
 * Everything locale-dependent arrives pre-resolved as a string.
 */

/** The circular record control: a ring with a solid inset dot. Dims when disabled. */
@Composable
fun Shutter(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .size(Controls.shutter)
            .semantics { this.contentDescription = contentDescription },
    ) {
        // Outside in: onSurface ring, a 2dp gap, then the primary dot.
        Box(
            modifier = Modifier
                .fillMaxSize()
                // The whole control, dot included, fades when disabled.
                .alpha(if (enabled) 1f else DISABLED_ALPHA)
                .border(Controls.shutterRing, MaterialTheme.colorScheme.onSurface, CircleShape)
                .padding(Controls.shutterRing + 2.dp),
        ) {
            // The dot fills what the padding leaves: the control size minus 2 × (ring + 2dp). A
            // 4dp ring leaves a dot 12dp narrower than the control.
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary, CircleShape))
        }
    }
}

/** A small circular control: a hairline ring around one icon, with a micro-caption under it.
 * The caption says WHAT the control does. */
@Composable
fun RoundControl(
    onClick: () -> Unit,
    contentDescription: String,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            // 1dp outline ring that dims when disabled; the content description is set
            // explicitly on the button.
            modifier = Modifier
                .size(Controls.round)
                .alpha(if (enabled) 1f else DISABLED_ALPHA)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                .semantics { this.contentDescription = contentDescription },
            content = icon,
        )
        // The caption sits outside the faded button, so it stays fully opaque while the control is
        // disabled.
        Text(
            text = label,
            style = controlLabel,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}

/** A pill-shaped radio chip with an optional leading glyph. Selection shows in the tinted
 * fill, the accent ring and the accent label. */
@Composable
fun ClassPill(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    glyph: (@Composable () -> Unit)? = null,
) {
    val accent = MaterialTheme.colorScheme.primary
    // Selectable comes first, so taps land anywhere on the pill, padding included. Because the
    // guard drops taps on a selected chip, onClick only ever means "switch to this one".
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.tight),
        modifier = modifier
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                // Selected chips don't re-fire.
                onClick = { if (!selected) onClick() },
            )
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .background(
                color = if (selected) accent.copy(alpha = SELECTED_TINT)
                else MaterialTheme.colorScheme.surface,
                shape = Shapes.pill,
            )
            .border(
                width = 1.5.dp,
                color = if (selected) accent else MaterialTheme.colorScheme.outline,
                shape = Shapes.pill,
            )
            .padding(start = 12.dp, top = 9.dp, end = 16.dp, bottom = 9.dp),
    ) {
        // With no glyph the Row has one child, and spacedBy adds no gap, so the label isn't
        // offset.
        glyph?.invoke()
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The bottom capture sheet: a translucent elevated container over the viewfinder.
 * Carries the [SHEET_TAG] test tag. */
@Composable
fun CaptureSheet(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Shadow and background share Shapes.sheet so the shadow follows the rounded outline. The
    // padding comes last, so only the content is inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .semantics { testTag = SHEET_TAG }
            // A surface floating over live imagery, so it gets a shadow.
            .shadow(Elevation.md, Shapes.sheet)
            .background(
                MaterialTheme.colorScheme.surface.copy(alpha = SHEET_ALPHA),
                Shapes.sheet,
            )
            .padding(horizontal = Spacing.pad, vertical = Spacing.gap + 4.dp),
    ) {
        content()
    }
}

/** A generic rule-bordered surface. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, Shapes.card)
            .border(1.dp, MaterialTheme.colorScheme.outline, Shapes.card)
            .padding(Spacing.gap + 4.dp),
        content = content,
    )
}

/**
 * A bottom sheet that opens fully (the whole sheet shows at once, not half of it), its content in
 * one column inset by [Spacing.pad] at the sides and [bottom] below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullSheet(
    onDismiss: () -> Unit,
    bottom: Dp = Spacing.pad,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = Spacing.pad, end = Spacing.pad, bottom = bottom),
            verticalArrangement = Arrangement.spacedBy(Spacing.gap),
            content = content,
        )
    }
}

/** The inverted control — foreground/background swapped against the neutrals. The disabled
 * states are set too, so a disabled button no longer looks tappable. */
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Only the disabled container fades, to 45% of onSurface. The content keeps the background
    // color in both states.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = Shapes.button,
        colors = ButtonDefaults.buttonColors(
            containerColor = colorScheme.onSurface,
            contentColor = colorScheme.background,
            disabledContainerColor = colorScheme.onSurface.copy(alpha = DISABLED_FILL_ALPHA),
            disabledContentColor = colorScheme.background,
        ),
        modifier = modifier.height(BUTTON_HEIGHT),
        content = content,
    )
}

/** The outlined counterpart to [PrimaryButton]: a `surfaceVariant` container with an
 * `onSurface` foreground and a 1dp outline border. */
@Composable
fun SoftButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // No disabled colors are given, so the outlinedButtonColors defaults apply to disabled states.
    // The border is a fixed stroke and doesn't change with enabled.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = Shapes.button,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = modifier.height(BUTTON_HEIGHT),
        content = content,
    )
}

/**
 * Used by Shutter, RoundControl and ClassPill.
 */
private const val DISABLED_ALPHA = 0.5f

private const val DISABLED_FILL_ALPHA = 0.45f

/**
 * The selected fill is primary at 10% opacity, so whatever lies behind the chip shows through it.
 */
private const val SELECTED_TINT = 0.1f

/**
 * The sheet is 94% opaque, so 6% of the viewfinder shows through.
 */
private const val SHEET_ALPHA = 0.94f

/**
 * Public so tests can find the sheet by this tag.
 */
const val SHEET_TAG = "capture_sheet"

private val BUTTON_HEIGHT = 48.dp

// ---- Top-bar backdrop ---------------------------------------------------
//
// Over a dark backdrop (camera imagery) the controls stand on a translucent black backdrop
// with a white glyph; elsewhere they get an outline ring and an onSurface glyph.

private const val TOP_BAR_BACKDROP_ALPHA = 0.4f

/**
 * Each toggle is 16dp icon plus 8dp padding on each side, so 32dp across. In light mode the 1dp
 * ring is drawn inside that size, not added to it.
 */
private val TOP_BAR_PADDING = 8.dp

private val TOP_BAR_ICON = 16.dp

/**
 * Pick the content color with topBarContentColor and the same flag, so the glyph matches its
 * backdrop.
 */
@Composable
fun topBarBackground(onDarkBackdrop: Boolean, shape: Shape): Modifier =
    if (onDarkBackdrop) Modifier.background(Color.Black.copy(alpha = TOP_BAR_BACKDROP_ALPHA), shape)
    else Modifier.border(1.dp, MaterialTheme.colorScheme.outline, shape)

@Composable
fun topBarContentColor(onDarkBackdrop: Boolean): Color =
    if (onDarkBackdrop) Color.White else MaterialTheme.colorScheme.onSurface

/** Flip between the light and dark themes. Shows a sun while the theme is dark and a moon
 * otherwise. */
@Composable
fun ThemeToggle(
    current: Theme,
    onSelect: (Theme) -> Unit,
    modifier: Modifier = Modifier,
    onDarkBackdrop: Boolean = false,
) {
    // One string serves as both the click label and the content description.
    val a11y = stringResource(R.string.common_theme)
    // The clip comes before clickable so the ripple stays inside the circle, and the padding comes
    // after the backdrop so the black fill or outline ring spans the padded area too.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = a11y, onClick = { onSelect(current.opposite()) })
            .then(topBarBackground(onDarkBackdrop, CircleShape))
            .padding(TOP_BAR_PADDING)
            .semantics { contentDescription = a11y },
    ) {
        // The description is null because the Box already carries one, so the icon isn't announced
        // twice.
        Icon(
            painterResource(if (current == Theme.DARK) R.drawable.ic_sun else R.drawable.ic_moon),
            contentDescription = null,
            tint = topBarContentColor(onDarkBackdrop),
            modifier = Modifier.size(TOP_BAR_ICON),
        )
    }
}

/** Flip the processing mode. The icon names the current mode — device = offline,
 * cloud = online. */
@Composable
fun ModeToggle(
    current: ProcessingMode,
    onSelect: (ProcessingMode) -> Unit,
    modifier: Modifier = Modifier,
    onDarkBackdrop: Boolean = false,
) {
    // The mode lives with the caller. The toggle only passes current.opposite() to onSelect.
    val a11y = stringResource(R.string.common_processing)
    Box(
        modifier = modifier
            .clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = a11y, onClick = { onSelect(current.opposite()) })
            .then(topBarBackground(onDarkBackdrop, CircleShape))
            .padding(TOP_BAR_PADDING)
            .semantics { contentDescription = a11y },
    ) {
        // The phone icon shows only for OFFLINE. Every other mode shows the cloud.
        Icon(
            painterResource(
                if (current == ProcessingMode.OFFLINE) R.drawable.ic_phone
                else R.drawable.ic_cloud,
            ),
            contentDescription = null,
            tint = topBarContentColor(onDarkBackdrop),
            modifier = Modifier.size(TOP_BAR_ICON),
        )
    }
}
