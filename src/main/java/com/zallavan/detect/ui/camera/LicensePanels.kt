package com.zallavan.detect.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.data.license.LicenseLimit
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.ui.theme.Spacing
import java.text.DateFormat
import java.util.Date

/** Warning text for the given limit; no limit or a suspension falls back to the generic text. */
private fun warningFor(limit: LicenseLimit?): Int = when (limit) {
    LicenseLimit.OFFLINE -> R.string.license_warn_offline
    LicenseLimit.UNPAID -> R.string.license_warn_unpaid
    // Suspension has no warning-specific text and shares the generic one. Both when expressions
    // are exhaustive, so a new LicenseLimit value won't compile until each maps to a string.
    LicenseLimit.SUSPENDED, null -> R.string.license_warn_generic
}

/** Blocked message for the given limit; no limit falls back to the generic text. */
private fun blockedFor(limit: LicenseLimit?): Int = when (limit) {
    LicenseLimit.OFFLINE -> R.string.license_blocked_offline
    LicenseLimit.UNPAID -> R.string.license_blocked_unpaid
    LicenseLimit.SUSPENDED -> R.string.license_blocked_suspended
    null -> R.string.license_blocked_generic
}

/**
 * Rounded strip in the error-container colours for the [LicenseState.Warn] state,
 * naming the date the license stays usable until.
 */
@Composable
fun LicenseWarning(warn: LicenseState.Warn) {
    // Date takes milliseconds since the epoch, so warn.until must be in that unit; the date is
    // formatted in the device's default locale and time zone.
    val until = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(warn.until))
    val textRes = warningFor(warn.limit)
    // Each warning string must take one format argument, the formatted date.
    val text = stringResource(textRes, until)
    // Modifier order matters: the first padding is a margin outside the clipped background, and
    // the last pads the text inside it.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onErrorContainer,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = Spacing.pad, vertical = Spacing.tight),
    )
}

/**
 * Panel shown when the license blocks the app: the reason for the block,
 * followed by a hint about the history screen.
 */
@Composable
fun LicenseBlockedPanel(limit: LicenseLimit?) {
    val messageRes = blockedFor(limit)
    val historyRes = R.string.license_blocked_history
    Column(
        modifier = Modifier.padding(Spacing.pad),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(messageRes),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
            textAlign = TextAlign.Center,
        )
        // The hint is dimmed to 75% white so it reads as secondary to the block reason above.
        Text(
            text = stringResource(historyRes),
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.75f),
            textAlign = TextAlign.Center,
        )
    }
}
