package com.zallavan.detect.diagnostics

/**
 * Записывает необработанный сбой и передаёт его прежнему обработчику.
 */
class CrashHandler(
    private val record: (Diagnostics.Fault) -> Unit,
    /** Прежний обработчик; сбой передаётся ему после записи. */
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, error: Throwable) {
        // A failure inside record is swallowed, so the original error still reaches the previous
        // handler.
        runCatching {
            record(
                Diagnostics.Fault(
                    kind = FaultKind.CRASH,
                    summary = "${error::class.simpleName} в потоке ${thread.name}",
                    error = error,
                ),
            )
        }
        // With no previous handler, the crash is only recorded.
        previous?.uncaughtException(thread, error)
    }
}
