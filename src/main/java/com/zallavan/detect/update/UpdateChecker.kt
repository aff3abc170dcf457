package com.zallavan.detect.update

import com.zallavan.detect.data.api.AppRelease
import java.util.concurrent.atomic.AtomicLong

/**
 * Asks [latest] for the newest release at most once per [minInterval] unless forced,
 * and reports the last known release only when it is newer than the installed one.
 * The clock is injected.
 */
class UpdateChecker(
    private val installedVersionCode: Int,
    private val latest: suspend () -> AppRelease?,
    private val clock: () -> Long = System::currentTimeMillis,
    private val minInterval: Long = MIN_INTERVAL,
) {
    /**
     * A sentinel, so the first call always asks whatever the clock reads.
     */
    private val askedAt = AtomicLong(NEVER)

    @Volatile
    private var known: AppRelease? = null

    suspend fun check(force: Boolean = false): AppRelease? {
        val now = clock()
        val last = askedAt.get()
        // The NEVER check comes first; subtracting it from now would overflow.
        if (force || last == NEVER || now - last >= minInterval) {
            askedAt.set(now)
            // A null answer replaces the cached release until the next ask.
            known = latest()
        }
        return known?.takeIf { it.versionCode > installedVersionCode }
    }

    private companion object {
        const val NEVER = Long.MIN_VALUE
        /**
         * 6 h = 21,600,000 ms.
         */
        const val MIN_INTERVAL = 6L * 60 * 60 * 1000
    }
}
