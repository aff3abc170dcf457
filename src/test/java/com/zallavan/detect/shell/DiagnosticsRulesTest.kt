/*
 * Exercises DiagnosticsJournal, DiagnosticsUploader and CrashHandler. The journal is a JSON-lines
 * file in a temporary folder, and the clock reads the mutable now field, so tests move time by
 * changing now. The uploader hands journal entries as a DiagnosticBatch to a lambda that answers
 * whether it was accepted. It keeps its last success time in a stamp file, and after success it
 * prunes only the entries that batch held.
 */
package com.zallavan.detect.shell

import com.zallavan.detect.data.api.DiagnosticBatch
import com.zallavan.detect.data.api.DiagnosticEntry
import com.zallavan.detect.diagnostics.CrashHandler
import com.zallavan.detect.diagnostics.Diagnostics.Fault
import com.zallavan.detect.diagnostics.DiagnosticsJournal
import com.zallavan.detect.diagnostics.DiagnosticsUploader
import com.zallavan.detect.diagnostics.FaultKind
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The journal's redaction, trim and prune, the uploader's throttle, and the crash handler's chain. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsRulesTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * 1500 ms after the epoch, which entries show as 1970-01-01T00:00:01Z, cut to whole seconds.
     */
    private var now = 1_500L
    /**
     * "1.0.0" and 17 are copied into every entry, as the uploader test's expected DiagnosticEntry
     * shows; cap is the file limit in bytes, 64 KiB by default.
     */
    private fun journal(cap: Long = 64 * 1024L) = DiagnosticsJournal(folder.root.resolve("journal.jsonl"), { now }, "1.0.0", 17, cap)

    @Test fun journalRedactsOpaqueRunsAndKeepsAShortTrace() {
        val journal = journal()
        // A 32-character run is redacted to "…" while a 31-character one is kept, in both summary
        // and message.
        val token = "a".repeat(32)
        val short = "b".repeat(31)
        // The expected detail keeps the first two frames with short class names, omits the
        // kotlin.Result frame and those after it, and ends with one line for the cause.
        val error = IllegalStateException("key $token", IOException("disk")).apply {
            stackTrace = arrayOf(
                StackTraceElement("java.lang.Thread", "run", null, 1),
                StackTraceElement("com.zallavan.detect.Camera", "open", null, 2),
                StackTraceElement("kotlin.Result", "get", null, 3),
                StackTraceElement("com.zallavan.detect.Never", "shown", null, 4),
            )
        }
        journal.record(Fault(FaultKind.CAMERA, "session $token for $short", error))
        val entry = journal.entries().single()
        assertEquals("1970-01-01T00:00:01Z", entry.at)
        assertEquals("session … for $short", entry.summary)
        assertEquals("IllegalStateException: key …\n  Thread.run:1\n  Camera.open:2\n  причина: IOException: disk", entry.detail)
    }

    @Test fun journalTrimsToHalfItsCapKeepingTheNewestAndForgetsFromTheFront() {
        val journal = journal(cap = 2_000)
        val file = folder.root.resolve("journal.jsonl")
        var largest = 0L
        // Takes the largest file length after each record to show the file never passes the cap.
        repeat(60) {
            journal.record(Fault(FaultKind.MODEL, "fault $it"))
            largest = maxOf(largest, file.length())
        }
        assertTrue(largest <= 2_000)
        val kept = journal.entries(100).map { it.summary }
        assertTrue(kept.size < 60)
        // The kept entries are a contiguous tail ending at fault 59, oldest first.
        assertEquals((60 - kept.size until 60).map { "fault $it" }, kept)

        // A trailing non-JSON line is not counted as an entry. Forgetting kept.size - 1 entries
        // from the front leaves only fault 59, and the rewritten file drops the junk line too.
        file.appendText("not json\n")
        journal.forget(kept.size - 1)
        assertEquals(listOf("fault 59"), journal.entries().map { it.summary })
        assertEquals(1, file.readLines().size)
        journal.forget(1)
        // Forgetting the last entry deletes the file.
        assertFalse(file.exists())
    }

    @Test fun uploaderRetriesRefusalsThrottlesSuccessesAndPrunesOnlyTheSentEntries() = runBlocking {
        val journal = journal()
        val stamp = folder.root.resolve("sent-at")
        var accept = false
        val sent = mutableListOf<DiagnosticBatch>()
        // The sender logs each batch, records a new fault while the second send is in flight, and
        // returns accept as the verdict.
        val uploader = DiagnosticsUploader(journal, {
            sent += it
            if (sent.size == 2) journal.record(Fault(FaultKind.UPDATE, "during the send"))
            accept
        }, stamp, { now }, "Pixel 9", "15", minInterval = 1_000)

        // An empty journal sends nothing.
        uploader.sendPending()
        assertTrue(sent.isEmpty())
        journal.record(Fault(FaultKind.MODEL, "one"))
        // A refused batch leaves its entry in the journal.
        uploader.sendPending()
        assertEquals(listOf("one"), journal.entries().map { it.summary })

        accept = true
        // sent[1] is the accepted batch. The fault recorded during that send is not in it, so it
        // survives the prune.
        uploader.sendPending()
        assertEquals(DiagnosticBatch("Pixel 9", "15", listOf(DiagnosticEntry("1970-01-01T00:00:01Z", "1.0.0", 17, "MODEL", "one"))), sent[1])
        assertEquals(listOf("during the send"), journal.entries().map { it.summary })

        // The success at the current now is stamped. 999 ms later is inside the 1000 ms
        // minInterval, so nothing is sent; at 1000 ms the send goes.
        now += 999
        uploader.sendPending()
        assertEquals(2, sent.size)
        now += 1
        uploader.sendPending()
        assertEquals(3, sent.size)
        assertTrue(journal.entries().isEmpty())

        // A stamp from the future keeps throttling.
        stamp.writeText((now + 10_000).toString())
        journal.record(Fault(FaultKind.MODEL, "late"))
        now += 5_000
        // 5000 ms on is still before the stamped future time, so nothing is sent.
        uploader.sendPending()
        assertEquals(3, sent.size)
    }

    @Test fun crashHandlerRecordsThenChainsEvenWhenRecordingFails() {
        val seen = mutableListOf<String>()
        val previous = Thread.UncaughtExceptionHandler { _, e -> seen += "previous: ${e.message}" }
        // The record callback logs and then throws, to show the previous handler is still called.
        val handler = CrashHandler({ seen += "${it.kind} ${it.summary}"; error("journal full") }, previous)
        handler.uncaughtException(Thread("camera-1"), IllegalStateException("boom"))
        // The crash summary carries the exception's class name and the thread's name.
        assertEquals(listOf("CRASH IllegalStateException в потоке camera-1", "previous: boom"), seen)
    }
}
