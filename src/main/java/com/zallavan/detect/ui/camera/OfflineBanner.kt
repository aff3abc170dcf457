/*
 * Renders the offline-model status banner by first choosing its text and colours from the
 * OfflineProgress state, then laying them out in one rounded row. Downloading shows a rounded
 * percentage in primary colours. Failed and NoSpace use error colours and add a close icon that
 * calls onDismiss. Only Failed also makes the whole row a retry button, and mebibytes turns the
 * NoSpace byte counts into whole units for the message.
 */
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
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.models.OfflineProgress
import com.zallavan.detect.ui.theme.Spacing
import kotlin.math.roundToInt

/**
 * One size shared by the leading spacer and the close icon, so the two sides of the row stay the
 * same width.
 */
private val ICON = 18.dp

/**
 * The offline-model status banner: progress while the model downloads, or the
 * "couldn't download / not enough room / tap to retry" failure with a dismiss button.
 */
@Composable
fun OfflineBanner(progress: OfflineProgress, onRetry: () -> Unit, onDismiss: () -> Unit) {
    // Destructures the Triple into message, background colour and text colour; share is read as a
    // fraction, so 0.456 becomes 45.6, which rounds to 46.
    val (copy, container, content) =
        when (progress) {
            is OfflineProgress.Downloading ->
                Triple(stringResource(R.string.offline_downloading, (progress.share * 100).roundToInt()),
                    MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
            OfflineProgress.Failed ->
                Triple(stringResource(R.string.offline_failed),
                    MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
            is OfflineProgress.NoSpace ->
                Triple(
                    stringResource(R.string.offline_no_room,
                        mebibytes(progress.space.needed), mebibytes(progress.space.free)),
                    MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer,
                )
        }
    // The clip comes before clickable and background, so both the press ripple and the fill follow
    // the rounded corners.
    Row(
        Modifier.padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(8.dp))
            // Only the failure is tappable (retry); progress is status, not a control.
            .let {
                if (progress is OfflineProgress.Failed) {
                    it.clickable(role = Role.Button, onClick = onRetry)
                } else it
            }
            .background(container)
            .padding(
                horizontal = if (progress is OfflineProgress.Downloading) Spacing.pad else Spacing.tight,
                vertical = Spacing.tight,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Balances the close icon on the right, so the weighted, centred text sits in the true
        // middle of the banner.
        if (progress !is OfflineProgress.Downloading) Spacer(Modifier.size(ICON))
        Text(copy, Modifier.weight(1f), color = content, style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center)
        if (progress !is OfflineProgress.Downloading) {
            // Read here because stringResource is composable and cannot be called inside the
            // semantics lambda.
            val dismiss = stringResource(R.string.update_dismiss)
            Icon(painterResource(R.drawable.ic_close), null,
                Modifier.size(ICON).clickable(role = Role.Button, onClick = onDismiss)
                    .semantics { contentDescription = dismiss },
                tint = content)
        }
    }
}

/**
 * Integer division truncates, so 1,572,863 bytes gives 1, and anything under 1,048,576 gives 0.
 */
internal fun mebibytes(bytes: Long) = (bytes / (1024L * 1024L)).toInt()
