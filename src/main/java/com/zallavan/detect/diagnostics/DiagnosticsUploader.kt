package com.zallavan.detect.diagnostics

import com.zallavan.detect.data.api.DiagnosticBatch
import com.zallavan.detect.data.api.DiagnosticEntry
import java.io.File
import java.io.IOException

/**
 * Drains the local fault journal to the server's diagnostics endpoint.
 *
 * Contract:
 *  - Send the whole journal as one batch.
 *  - Prune ONLY an acknowledged batch, and only the entries that were in it.
 *  - Leave failures untouched: keep the journal and try again on the next call.
 *  - After a successful send, do not send again for [minInterval]. The time of that send is kept in
 *    [stamp].
 */
class DiagnosticsUploader(
  private val journal: DiagnosticsJournal,
  /**
   * Delivers the batch, true once the batch was accepted, false otherwise.
   */
  private val send: suspend (DiagnosticBatch) -> Boolean,
  private val stamp: File,
  private val clock: () -> Long = System::currentTimeMillis,
  private val device: String?,
  private val android: String?,
  private val minInterval: Long = MIN_INTERVAL,
) {
  suspend fun sendPending() {
    val entries = journal.entries()
    if (entries.isEmpty() || !dueNow()) return

    val batch =
      DiagnosticBatch(
        device = device,
        android = android,
        entries =
          entries.map { e ->
            DiagnosticEntry(
              at = e.at,
              versionName = e.versionName,
              versionCode = e.versionCode,
              kind = e.kind.name,
              summary = e.summary,
              detail = e.detail,
            )
          },
      )

    // A rejected or failed send leaves both the journal and the stamp as they were, so the next
    // call retries at once.
    if (!send(batch)) return

    markSent()
    // Only the sent entries still at the head are forgotten: entries journaled while the send was
    // in flight are kept, and so are newer ones when trimming dropped some of the sent ones.
    val head = journal.entries(entries.size)
    journal.forget((entries.size downTo 0).first { n -> entries.takeLast(n) == head.take(n) })
  }

  /**
   * True unless the last successful send was less than [minInterval] ago. A missing or unreadable
   * stamp counts as due. Only ever called once there is something to send.
   */
  private fun dueNow(): Boolean {
    val last =
      try {
        // Non-numeric contents parse to null and count as due.
        if (stamp.exists()) stamp.readText().trim().toLongOrNull() else null
      } catch (e: IOException) {
        null
      } ?: return true
    // A stamp later than the clock gives a negative gap and keeps throttling.
    return clock() - last >= minInterval
  }

  private fun markSent() {
    try {
      stamp.parentFile?.mkdirs()
      stamp.writeText(clock().toString())
    } catch (e: IOException) {
      // Best effort: without a stamp the next call is simply not throttled.
    }
  }

  /**
   * MIN_INTERVAL is 3,600,000 ms.
   */
  private companion object {
    /** Default minimum time between two successful sends. */
    const val MIN_INTERVAL: Long = 60 * 60 * 1000 // 1h
  }
}
