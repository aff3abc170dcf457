package com.zallavan.detect.diagnostics

import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json

/**
 * Журнал сбоев в файле, по одной JSON-записи на строку.
 *
 * Когда файл перерастает [capBytes], старые записи отбрасываются, пока журнал не станет не больше
 * половины лимита.
 */
class DiagnosticsJournal(
    private val file: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val versionName: String,
    private val versionCode: Int,
    private val capBytes: Long = CAP_BYTES,
) {
    // Unknown keys are ignored so lines with extra fields still load. Fields left at their
    // defaults are not written, which keeps lines short.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    @Synchronized
    fun record(fault: Diagnostics.Fault) {
        // Time is kept to whole seconds, in ISO-8601 UTC form.
        val entry = JournalEntry(
            at = Instant.ofEpochMilli(clock()).truncatedTo(ChronoUnit.SECONDS).toString(),
            versionName = versionName,
            versionCode = versionCode,
            kind = fault.kind,
            summary = redact(fault.summary),
            detail = fault.error?.let { redact(describe(it)) },
        )

        try {
            file.parentFile?.mkdirs()
            file.appendText(json.encodeToString(JournalEntry.serializer(), entry) + "\n")
            // Trimming runs after every append. Only IOException is swallowed, so other failures
            // reach the caller.
            trim()
        } catch (_: IOException) {
            // Запись журнала не должна ронять того, кто сообщает о сбое.
        }
    }

    /** Первые [limit] записей журнала, от старых к новым. */
    @Synchronized
    fun entries(limit: Int = MAX_BATCH): List<JournalEntry> = readAll().take(limit)

    /**
     * Удалить первые [count] записей. Если ничего не осталось, файл удаляется.
     */
    fun forget(count: Int) {
        synchronized(this) {
            if (count <= 0) return
            // readAll skips unreadable lines, so this rewrite also discards them. count applies to
            // parsed entries, in the order entries returns them.
            val remaining = readAll().drop(count)
            try {
                if (remaining.isEmpty()) {
                    file.delete()
                } else {
                    file.writeText(remaining.joinToString("") { json.encodeToString(JournalEntry.serializer(), it) + "\n" })
                }
            } catch (_: IOException) {
            }
        }
    }

    fun sizeBytes(): Long = if (file.exists()) file.length() else 0

    private fun readAll(): List<JournalEntry> {
        if (!file.exists()) return emptyList()
        return try {
            // Blank lines and lines that fail to decode are skipped. SerializationException is an
            // IllegalArgumentException.
            file.readLines().mapNotNull { line ->
                try {
                    if (line.isBlank()) null else json.decodeFromString(JournalEntry.serializer(), line)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
        } catch (_: IOException) {
            emptyList()
        }
    }

    private fun trim() {
        // Cutting down to half the cap, for example 32 KB of a 64 KB cap, means the next appends
        // do not trim again.
        if (file.length() <= capBytes) return

        val lines = file.readLines()
        var used = 0L
        // Each line costs its encoded bytes plus one for its newline, matching how it was written.
        for (line in lines) used += line.toByteArray().size + 1L
        // Отбрасываем старые строки с начала, пока журнал не уложится в половину лимита.
        var dropped = 0
        while (dropped < lines.size && used > capBytes / 2) {
            used -= lines[dropped].toByteArray().size + 1L
            dropped++
        }
        file.writeText(lines.drop(dropped).joinToString("") { it + "\n" })
    }

    /**
     * Имя и сообщение ошибки, кадры стека (не больше [MAX_FRAMES], до второго кадра не из
     * [OUR_PACKAGE]) и причина.
     */
    private fun describe(error: Throwable): String = buildString {
        append(error::class.simpleName ?: "Throwable")
        error.message?.let { append(": ").append(it) }

        var foreign = 0
        for (frame in error.stackTrace.take(MAX_FRAMES)) {
            val cls = frame.className
            // The first frame outside OUR_PACKAGE is still written, and the second ends the trace.
            // Frames foreign, ours, ours, foreign give three lines.
            if (!cls.startsWith(OUR_PACKAGE)) {
                foreign++
                if (foreign > 1) break
            }
            append("\n  ").append(cls.substringAfterLast('.')).append('.').append(frame.methodName).append(':')
                .append(frame.lineNumber)
        }

        // Only the direct cause's type and message are kept, not its frames.
        error.cause?.let { cause ->
            append("\n  причина: ").append(cause::class.simpleName)
            cause.message?.let { append(": ").append(it) }
        }
    }

    /**
     * Заменяет длинные строки из [A-Za-z0-9_-] — вероятные токены и идентификаторы — на «…».
     */
    private fun redact(text: String): String = OPAQUE.replace(text, "…")

    private companion object {
        /** 64 KB. */
        const val CAP_BYTES = 64 * 1024L
        const val MAX_BATCH = 50
        const val MAX_FRAMES = 20
        const val OUR_PACKAGE = "com.zallavan"

        // Matches runs of 32 or more such characters. Shorter runs are kept.
        val OPAQUE = Regex("[A-Za-z0-9_-]{32,}")
    }
}
