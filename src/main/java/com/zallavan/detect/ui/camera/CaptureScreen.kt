/*
 * Shows the capture flow's screen by switching on CaptureState. Idle, Capturing and Sending share
 * one viewfinder layout, with a processing overlay added for the last two. Done hands off to the
 * result screen and Failed to the failure screen. CaptureScreen holds only the About-sheet flag
 * and passes every other value and callback down to IdleScreen. IdleScreen measures the bottom
 * capture sheet and pads the viewfinder area by that height. License and permission are checked
 * more than once: to pick the viewfinder content, to hide the guide frame, and to disable or omit
 * the capture controls.
 */
package com.zallavan.detect.ui.camera

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.models.OfflineProgress
import com.zallavan.detect.ui.kit.CaptureSheet
import com.zallavan.detect.ui.kit.ClassPill
import com.zallavan.detect.ui.kit.LangSwitcher
import com.zallavan.detect.ui.kit.ModeToggle
import com.zallavan.detect.ui.kit.RoundControl
import com.zallavan.detect.ui.kit.Shutter
import com.zallavan.detect.ui.kit.ThemeToggle
import com.zallavan.detect.ui.kit.topBarBackground
import com.zallavan.detect.ui.kit.topBarContentColor
import com.zallavan.detect.ui.review.FailureScreen
import com.zallavan.detect.ui.review.ResultScreen
import com.zallavan.detect.ui.review.ReviewPhoto
import com.zallavan.detect.ui.theme.Spacing
import com.zallavan.detect.update.UpdateState

/** Test tag of the viewfinder area. */
const val VIEWFINDER_TAG = "viewfinder"

/**
 * Camera screen: the viewfinder with its controls, or the result/failure screen
 * for the current [state].
 *
 * [viewfinder] is the slot for the live preview. Without camera permission
 * ([cameraGranted] false) a panel leading to the settings is shown instead, and a
 * blocked [license] replaces it with the block panel.
 *
 * On the result or failure screen the system “back” acts as [onContinue].
 */
@Composable
@Suppress("LongParameterList")
fun CaptureScreen(
    state: CaptureState,
    onPickPhoto: () -> Unit,
    onShutter: () -> Unit = {},
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onLogout: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = Shape.DEFAULT,
    onShapeChange: (Shape) -> Unit = {},
    cameraGranted: Boolean = true,
    language: Language = Language.DEFAULT,
    onLanguageSelect: (Language) -> Unit = {},
    theme: Theme = Theme.LIGHT,
    onThemeSelect: (Theme) -> Unit = {},
    mode: ProcessingMode = ProcessingMode.DEFAULT,
    onModeSelect: (ProcessingMode) -> Unit = {},
    saveFeedback: (FeedbackRating, String?) -> Unit = { _, _ -> },
    sendFeedback: suspend () -> UploadOutcome = { UploadOutcome.Refused },
    saveConf: (String, Float) -> Unit = { _, _ -> },
    onSave: (List<DetectionBox>) -> Unit = {},
    onShare: (List<DetectionBox>) -> Unit = {},
    exportMessage: String? = null,
    onOpenHistory: () -> Unit = {},
    historyCount: Int = 0,
    license: LicenseState = LicenseState.Ok,
    update: UpdateState? = null,
    onUpdate: () -> Unit = {},
    onUpdateDismiss: () -> Unit = {},
    offline: OfflineProgress? = null,
    onOfflineRetry: () -> Unit = {},
    onOfflineDismiss: () -> Unit = {},
    about: AboutInfo? = null,
    onCheckUpdates: suspend () -> Boolean = { false },
    viewfinder: @Composable () -> Unit = { ViewfinderPlaceholder() },
) {
    // Remembered, so the flag survives recomposition but resets when CaptureScreen leaves
    // composition. It is set true only from the menu and false only from the sheet's dismiss.
    // Nothing clears it on a move to Done or Failed, so an open sheet appears again when the state
    // returns to Idle.
    var aboutShown by remember { mutableStateOf(false) }
    // On the result or failure screen the system “back” starts a new capture.
    val showingOutcome = state is CaptureState.Done || state is CaptureState.Failed
    // Disabled in Idle, Capturing and Sending, so there back is left to the next handler in the
    // dispatcher.
    BackHandler(enabled = showingOutcome) { onContinue() }

    // Children are stacked in order, so anything composed later in a branch draws over what came
    // before it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (state) {
            is CaptureState.Idle,
            is CaptureState.Capturing,
            is CaptureState.Sending,
            -> {
                // While capturing or sending, the viewfinder screen stays in place under the overlay.
                val top = @Composable {
                    // The license check comes first, so a blocked license wins even without camera
                    // permission. For example, Blocked with cameraGranted false gives the block
                    // panel, not the settings panel.
                    when {
                        // Inside this branch the `is` check smart-casts license, which is what
                        // gives access to limit.
                        license is LicenseState.Blocked -> LicenseBlockedPanel(license.limit)
                        !cameraGranted -> NoCameraPanel(onOpenSettings)
                        else -> viewfinder()
                    }
                }
                // busy is true for Capturing and Sending, which disables the shape pills, gallery
                // and shutter beneath the overlay.
                IdleScreen(
                    top = top,
                    onPickPhoto = onPickPhoto,
                    onShutter = onShutter,
                    onLogout = onLogout,
                    onAbout = { aboutShown = true },
                    shape = shape,
                    onShapeChange = onShapeChange,
                    cameraGranted = cameraGranted,
                    busy = state !is CaptureState.Idle,
                    license = license,
                    language = language,
                    onLanguageSelect = onLanguageSelect,
                    theme = theme,
                    onThemeSelect = onThemeSelect,
                    mode = mode,
                    onModeSelect = onModeSelect,
                    onOpenHistory = onOpenHistory,
                    historyCount = historyCount,
                    update = update,
                    onUpdate = onUpdate,
                    onUpdateDismiss = onUpdateDismiss,
                    offline = offline,
                    onOfflineRetry = onOfflineRetry,
                    onOfflineDismiss = onOfflineDismiss,
                )
                // Composed after IdleScreen in the same Box, so the overlay draws on top of the
                // whole viewfinder layout, including the sheet.
                if (state !is CaptureState.Idle) {
                    ProcessingOverlay()
                }
                // The “About” sheet; whether it is open lives only in composition state.
                if (aboutShown && about != null) {
                    // Composed last, so it sits above the overlay. It needs both the flag and a
                    // non-null about. With about null, choosing the menu entry sets the flag but
                    // shows nothing.
                    AboutSheet(
                        info = about,
                        onCheckUpdates = onCheckUpdates,
                        onDismiss = { aboutShown = false },
                    )
                }
            }

            is CaptureState.Done ->
                ResultScreen(
                    photo = ReviewPhoto.Local(state.photo),
                    result = state.result,
                    onBack = onContinue,
                    onFeedback = saveFeedback,
                    onUploadFeedback = sendFeedback,
                    recordId = state.recordId,
                    onSaveConf = saveConf,
                    onSaveImage = onSave,
                    onShare = onShare,
                    message = exportMessage,
                    quality = state.quality,
                )

            is CaptureState.Failed ->
                FailureScreen(
                    photo = state.photo,
                    shape = state.shape,
                    failure = state.failure,
                    onRetry = onRetry,
                    onNewPhoto = onContinue,
                )
        }
    }
}

/**
 * Viewfinder with the top bar, banners and the bottom capture sheet. The
 * viewfinder area is laid out once the sheet height is known and ends above it.
 */
@Composable
@Suppress("LongParameterList")
private fun IdleScreen(
    top: @Composable () -> Unit,
    onPickPhoto: () -> Unit,
    onShutter: () -> Unit,
    onLogout: () -> Unit,
    onAbout: () -> Unit,
    shape: Shape,
    onShapeChange: (Shape) -> Unit,
    cameraGranted: Boolean,
    busy: Boolean,
    license: LicenseState,
    language: Language,
    onLanguageSelect: (Language) -> Unit,
    theme: Theme,
    onThemeSelect: (Theme) -> Unit,
    mode: ProcessingMode,
    onModeSelect: (ProcessingMode) -> Unit,
    onOpenHistory: () -> Unit,
    historyCount: Int,
    update: UpdateState?,
    onUpdate: () -> Unit,
    onUpdateDismiss: () -> Unit,
    offline: OfflineProgress?,
    onOfflineRetry: () -> Unit,
    onOfflineDismiss: () -> Unit,
) {
    // Starts at zero, so the first frame does not compose the viewfinder area at all. The sheet's
    // onSizeChanged then sets the real height, and the recomposition lays out the viewfinder above
    // it.
    var sheetHeight by remember { mutableStateOf(0.dp) }
    // Read during composition because the onSizeChanged lambda cannot read composition locals. It
    // converts the sheet's pixel height to dp, so 600 px at density 2.0 becomes 300.dp.
    val density = LocalDensity.current
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // This keeps the preview from first laying out full screen and then shrinking. If the
        // sheet ever reports zero height, the viewfinder area stays absent.
        if (sheetHeight > 0.dp) {
            // Bottom padding equal to the sheet height ends the area at the sheet's top edge, so
            // centred content is not hidden under the sheet. The test tag marks this padded box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = sheetHeight)
                    .semantics { testTag = VIEWFINDER_TAG },
                contentAlignment = Alignment.Center,
            ) {
                top()
                // Same condition under which the top lambda shows the live viewfinder, so the
                // frame is drawn only over the preview and never over the block or settings
                // panels.
                if (cameraGranted && license !is LicenseState.Blocked) {
                    GuideFrame(Modifier.fillMaxSize())
                }
            }
        }
        // Composed after the viewfinder box, so the top bar and banners draw over the preview.
        // Each banner stacks below the previous one.
        Column(
            modifier = Modifier.align(Alignment.TopCenter),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TopBar(
                language,
                onLanguageSelect,
                theme,
                onThemeSelect,
                mode,
                onModeSelect,
                onLogout,
                onAbout,
            )
            // Only the Warn state gets a banner here. Blocked is shown through the viewfinder
            // panel and the disabled controls instead.
            if (license is LicenseState.Warn) {
                LicenseWarning(license)
            }
            // Each banner exists only while its state is non-null. The update banner comes before
            // the offline banner when both are present.
            update?.let { UpdateBanner(it, onUpdate, onUpdateDismiss) }
            offline?.let { OfflineBanner(it, onOfflineRetry, onOfflineDismiss) }
        }
        // Computed once here and combined with busy into the enabled value passed to the pills,
        // gallery button and shutter.
        val blocked = license is LicenseState.Blocked
        // Bottom-aligned over the black background. Its measured height feeds sheetHeight, which
        // sizes the viewfinder area above it.
        CaptureSheet(
            Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { sheetHeight = with(density) { it.height.toDp() } },
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // selectableGroup groups the pills for accessibility as a single set of choices.
                Row(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.tight, Alignment.CenterHorizontally),
                ) {
                    // One pill per Shape entry in declaration order. A pill is marked selected
                    // when its option equals the current shape, and tapping it reports that option
                    // upward.
                    Shape.entries.forEach { option ->
                        ClassPill(
                            option == shape,
                            { onShapeChange(option) },
                            stringResource(labelRes(option)),
                            Modifier,
                            !busy && !blocked,
                        ) { ShapeGlyph(option) }
                    }
                }
                // SpaceBetween pins the gallery button left and the history button right. When the
                // shutter is present it sits between them.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoundControl(
                        onPickPhoto,
                        stringResource(R.string.camera_gallery),
                        stringResource(R.string.camera_gallery),
                        Modifier,
                        !busy && !blocked,
                    ) { Icon(painterResource(R.drawable.ic_gallery), contentDescription = null) }
                    // Without permission the shutter is left out entirely rather than disabled, so
                    // only two controls remain, pushed to the edges.
                    if (cameraGranted) {
                        Shutter(
                            onShutter,
                            stringResource(R.string.camera_shoot),
                            Modifier,
                            !busy && !blocked,
                        )
                    }
                    Box {
                        // No enabled argument is passed here, unlike the gallery button, so this
                        // call does not tie the history button to busy or blocked.
                        RoundControl(
                            onOpenHistory,
                            stringResource(R.string.camera_history),
                            stringResource(R.string.camera_history),
                        ) { Icon(painterResource(R.drawable.ic_history), contentDescription = null) }
                        // Hidden for zero or negative counts.
                        if (historyCount > 0) {
                            // Aligned to TopEnd of the wrapping Box, which places it over the
                            // button's top-right corner.
                            HistoryBadge(historyCount, Modifier.align(Alignment.TopEnd))
                        }
                    }
                }
            }
        }
    }
}

/** Language, theme and mode toggles on the left, the menu on the right. */
@Composable
private fun TopBar(
    language: Language,
    onLanguageSelect: (Language) -> Unit,
    theme: Theme,
    onThemeSelect: (Theme) -> Unit,
    mode: ProcessingMode,
    onModeSelect: (ProcessingMode) -> Unit,
    onLogout: () -> Unit,
    onAbout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.tight)) {
            LangSwitcher(language, onLanguageSelect, Modifier, true)
            ThemeToggle(theme, onThemeSelect, Modifier, true)
            ModeToggle(mode, onModeSelect, Modifier, true)
        }
        // The weighted empty Box takes all remaining width, pushing the menu button to the right
        // edge whatever the toggles' width.
        Box(Modifier.weight(1f))
        TopBarMenu(onLogout, onAbout)
    }
}

/** Round menu button with the “About” and logout entries. */
@Composable
private fun TopBarMenu(onLogout: () -> Unit, onAbout: () -> Unit) {
    // Local to the menu. Each entry closes it before calling its callback, so the dropdown is gone
    // when the About sheet or logout takes over.
    var expanded by remember { mutableStateOf(false) }
    val menuLabel = stringResource(R.string.camera_menu)
    Box {
        // Clipping before clickable keeps the touch ripple circular. The label is given both as
        // the click label and as the content description, while the icon's own description is null
        // so it is not announced twice.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClickLabel = menuLabel, role = Role.Button) { expanded = true }
                .then(topBarBackground(true, CircleShape))
                .padding(8.dp)
                .semantics { contentDescription = menuLabel },
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_menu),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = topBarContentColor(true),
            )
        }
        // Dismissal by tapping outside or pressing back only collapses the menu and calls neither
        // callback.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.about_title)) },
                onClick = {
                    expanded = false
                    onAbout()
                },
            )
            // The divider separates logout from the About entry.
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(stringResource(R.string.camera_logout)) },
                onClick = {
                    expanded = false
                    onLogout()
                },
            )
        }
    }
}

/** Number of history records over the history button. */
@Composable
private fun HistoryBadge(count: Int, modifier: Modifier = Modifier) {
    // Padding around the text gives a pill shape that widens with the digits. The count is not
    // capped, so 120 shows as "120".
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        Text(
            text = count.toString(),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 10.sp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Outline of the shape shown inside its pill. */
@Composable
private fun ShapeGlyph(shape: Shape) {
    // CIRCLE draws a ring. Every other shape draws a square with 3 dp rounded corners, all in an
    // 18 dp box with a 2 dp border.
    Box(
        Modifier
            .size(18.dp)
            .border(
                2.dp,
                MaterialTheme.colorScheme.onSurfaceVariant,
                if (shape == Shape.CIRCLE) CircleShape else RoundedCornerShape(3.dp),
            ),
    )
}

/** Default viewfinder content: a centered hint. */
@Composable
internal fun ViewfinderPlaceholder() {
    // The default value of CaptureScreen's viewfinder slot, used when no live preview is supplied.
    Text(
        text = stringResource(R.string.camera_hint),
        modifier = Modifier.padding(Spacing.pad),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** String resource for a shape pill label. */
private fun labelRes(shape: Shape): Int = when (shape) {
    // A when expression without else compiles only if its branches cover every Shape entry. Adding
    // a shape therefore requires a label here, while ShapeGlyph would silently draw the new shape
    // as a square.
    Shape.CIRCLE -> R.string.camera_circle
    Shape.SQUARE -> R.string.camera_square
}

/** Shown in place of the viewfinder when the camera permission is missing. */
@Composable
private fun NoCameraPanel(onOpenSettings: () -> Unit) {
    // Centred in the padded viewfinder box in place of the preview. No guide frame is drawn over
    // it, because cameraGranted is false.
    Column(
        modifier = Modifier.padding(Spacing.pad),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed white rather than a theme colour, since the IdleScreen background is always black
        // regardless of theme.
        Text(
            text = stringResource(R.string.camera_no_access),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This button is the only place onOpenSettings is used.
        OutlinedButton(onClick = onOpenSettings) { Text(stringResource(R.string.camera_open_settings)) }
    }
}
