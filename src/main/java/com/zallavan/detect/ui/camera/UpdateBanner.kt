package com.zallavan.detect.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.ui.theme.Spacing
import com.zallavan.detect.update.UpdateState
import kotlin.math.roundToInt

/**
 * Serves three roles at once: the outer horizontal inset of the pill, the close icon's size and
 * the width of the left spacer that balances it.
 */
private val ICON: Dp = 18.dp

/**
 * Update banner as a pill with centred text. While a download runs it can be neither tapped nor
 * dismissed.
 *
 * @param onDismiss shown only outside a download.
 */
@Composable
fun UpdateBanner(
    state: UpdateState,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A download hides the spacer and close icon, removes the tap handler and widens the inner
    // horizontal padding to Spacing.pad.
    val downloading = state is UpdateState.Downloading
    val failed = state is UpdateState.Failed
    // Only the failed state switches to the error colour pair; every other state uses the primary
    // container pair.
    val container = if (failed) MaterialTheme.colorScheme.errorContainer
                    else MaterialTheme.colorScheme.primaryContainer
    val content = if (failed) MaterialTheme.colorScheme.onErrorContainer
                  else MaterialTheme.colorScheme.onPrimaryContainer

    // The clip comes before clickable and background so both the ripple and the fill follow the
    // rounded corners; the outer padding is outside the clip and stays transparent.
    Row(
        modifier = Modifier
            .padding(horizontal = ICON, vertical = 0.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (downloading) Modifier else Modifier.clickable(role = Role.Button, onClick = onClick))
            .background(container)
            .padding(
                horizontal = if (downloading) Spacing.pad else Spacing.tight,
                vertical = Spacing.tight,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This spacer matches the close icon's width, so the weighted text stays centred in the
        // pill rather than shifted left.
        if (!downloading) {
            Spacer(Modifier.size(ICON))
        }
        // Weight 1f makes the text take all width left over by the spacer and icon, which lets the
        // centred alignment take effect.
        Text(
            text = wording(state),
            color = content,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        if (!downloading) {
            // The label is read here because the semantics block is not composable; it is attached
            // to the clickable modifier while the Icon's own description stays null.
            val dismissLabel = stringResource(R.string.update_dismiss)
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier
                    .size(ICON)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .semantics { contentDescription = dismissLabel },
                tint = content,
            )
        }
    }
}

/**
 * Progress is scaled to a whole percent, e.g. 0.456 becomes 45.6 and rounds to 46.
 */
@Composable
private fun wording(state: UpdateState): String = when (state) {
    is UpdateState.Available ->
        stringResource(R.string.update_available, state.versionName, state.size.megabytes())
    is UpdateState.Downloading ->
        stringResource(R.string.update_downloading, (state.progress * 100f).roundToInt())
    UpdateState.NeedsPermission -> stringResource(R.string.update_needs_permission)
    UpdateState.Failed -> stringResource(R.string.update_failed)
}

/**
 * Integer division truncates: 5,767,168 bytes (5.5 MiB) gives 5, and anything under 1 MiB gives 0.
 */
private fun Long.megabytes(): Int = (this / (1024L * 1024L)).toInt()
