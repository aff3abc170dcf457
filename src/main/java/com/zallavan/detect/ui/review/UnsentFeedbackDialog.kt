package com.zallavan.detect.ui.review

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zallavan.detect.R

/**
 * Dialog shown when leaving with an unsent feedback message. Two options: send the
 * in-progress message first, or leave it behind.
 *
 * Dismissing the dialog counts as sending, so the message is not lost.
 */
@Composable
fun UnsentFeedbackDialog(
    onSend: () -> Unit,
    onLeave: () -> Unit,
) {
    // Back presses and outside taps go through onDismissRequest, so onLeave runs only from the
    // explicit button.
    AlertDialog(
        onDismissRequest = onSend,
        confirmButton = { TextButton(onClick = onSend) { Text(stringResource(R.string.unsent_stay)) } },
        dismissButton = { TextButton(onClick = onLeave) { Text(stringResource(R.string.unsent_leave)) } },
        title = { Text(stringResource(R.string.unsent_title)) },
        text = { Text(stringResource(R.string.unsent_body)) },
    )
}
