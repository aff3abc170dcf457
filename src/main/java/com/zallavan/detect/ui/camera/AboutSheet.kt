/*
 * Shows the about details as label-value rows and runs the manual update check from a button. The
 * check runs in a coroutine from the composition's scope. Two remembered flags drive the rest:
 * checking sets the button's label and enabled state, and upToDate controls the up-to-date note. A
 * found update dismisses the sheet, while no update leaves it open with the note showing.
 */
package com.zallavan.detect.ui.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.ui.kit.FullSheet
import com.zallavan.detect.ui.kit.PrimaryButton
import com.zallavan.detect.ui.kit.SoftButton
import kotlinx.coroutines.launch

/** What the about sheet lists; the fields follow about_version, about_account, about_org, about_server. */
data class AboutInfo(val version: String, val account: String, val organisation: String, val server: String)

/**
 * The about sheet: version, account, organisation and server, and the manual update check.
 * [onCheckUpdates] answers true when an update is found; its banner then shows, so the sheet
 * closes. Otherwise the sheet says the app is up to date.
 */
@Composable
fun AboutSheet(info: AboutInfo, onCheckUpdates: suspend () -> Boolean, onDismiss: () -> Unit) {
    /**
     * Tied to this composable's place in the composition, so a check still running is cancelled
     * when the sheet leaves it.
     */
    val scope = rememberCoroutineScope()
    /**
     * True while onCheckUpdates runs; it disables the button, so a second check cannot start on
     * top of the first.
     */
    var checking by remember { mutableStateOf(false) }
    /**
     * Plain remember, not saveable: both flags start false again each time the sheet enters the
     * composition.
     */
    var upToDate by remember { mutableStateOf(false) }
    FullSheet(onDismiss) {
        ProvideTextStyle(MaterialTheme.typography.titleMedium) { aboutTitleContent() }
        AboutRow(stringResource(R.string.about_version), info.version)
        AboutRow(stringResource(R.string.about_account), info.account)
        AboutRow(stringResource(R.string.about_org), info.organisation)
        AboutRow(stringResource(R.string.about_server), info.server)
        if (upToDate) {
            Text(
                text = stringResource(R.string.about_up_to_date),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // upToDate is cleared before the check starts, so a note from an earlier check does not
        // stay up during a new one.
        PrimaryButton(
            onClick = {
                checking = true
                upToDate = false
                scope.launch {
                    val found = onCheckUpdates()
                    checking = false
                    // A found update closes the sheet because its banner takes over; no update
                    // keeps the sheet open and shows the note.
                    if (found) onDismiss() else upToDate = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
        ) {
            // The label follows checking: it reads the checking text from the tap until
            // onCheckUpdates returns.
            Text(stringResource(if (checking) R.string.about_checking else R.string.about_check))
        }
        SoftButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.about_close))
        }
    }
}

/** A label on the left and its value on the right. */
@Composable
private fun AboutRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, so the value keeps its natural width at
        // the right edge, at least 16 dp from the label.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}
