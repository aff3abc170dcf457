package com.zallavan.detect.diagnostics

import android.util.Log

/**
 * Единая точка для трассировки и записи сбоев.
 */
object Diagnostics {

    /** Приёмник сбоев. */
    fun interface Faults {
        fun record(fault: Fault)
    }

    data class Fault(
        val kind: FaultKind,
        /** Краткое описание сбоя. */
        val summary: String,
        val error: Throwable? = null,
    )

    /** Включает [trace]; по умолчанию выключено. */
    @Volatile
    internal var verbose = false

    /**
     * Volatile, so a sink set on one thread is used for faults reported from any other thread.
     */
    @Volatile
    internal var faults: Faults = DEFAULT_FAULTS

    /** Пишет в лог только при включённом [verbose]. */
    fun trace(area: String, message: String) {
        if (verbose) Log.i(area, message)
    }

    /**
     * Передаёт сбой текущему приёмнику [faults].
     */
    fun fault(kind: FaultKind, summary: String, error: Throwable? = null) {
        faults.record(Fault(kind, summary, error))
    }

    /**
     * Возвращает исходное состояние: [verbose] выключен, приёмник по умолчанию.
     */
    @Suppress("UNUSED")
    internal fun restoreDefaults() {
        verbose = false
        faults = DEFAULT_FAULTS
    }
}

/**
 * The default sink logs every fault at warning level, whether or not verbose is on.
 */
private val DEFAULT_FAULTS = Diagnostics.Faults { fault ->
    Log.w("Diagnostics", "${fault.kind}: ${fault.summary}", fault.error)
}
