/*
 * Fetches the stored run for a history entry, then either shows the missing-photo text or opens
 * the run and closes history.
 */
package com.zallavan.detect

import androidx.compose.runtime.MutableState

import com.zallavan.detect.data.db.HistoryEntry
import com.zallavan.detect.data.db.StoredRun

suspend fun openHistoryEntry(
    container: AppContainer,
    item: HistoryEntry,
    photoMissing: String,
    historyMessage: MutableState<String>,
    opened: MutableState<StoredRun?>,
    historyOpen: MutableState<Boolean>,
) {
    val run = container.localHistory.get(item.id)
    // A null run and a missing photo both land here.
    if (run?.photo == null) {
        historyMessage.value = photoMissing
    } else {
        opened.value = run
        historyOpen.value = false
    }
}
