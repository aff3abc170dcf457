package com.zallavan.detect.data.license

import com.zallavan.detect.data.secure.SecureStore
import java.util.concurrent.atomic.AtomicLong

/**
 * A clock that can't be wound back.
 *
 * The wall clock alone proves nothing, since the user can set it. So this keeps a persisted floor
 * together with the device uptime and boot count at the time it was written. Within the same boot
 * the floor is advanced by the uptime that has passed since; after a reboot the floor itself is
 * the lower bound.
 *
 * [trust] records a fresh time from a source the user can't wind back as a new floor.
 */
class TrustedClock(
    private val store: SecureStore,
    private val device: DeviceClock,
) {

    /**
     * The highest time returned since construction, so that no later read in this process can
     * come out lower than an earlier one.
     */
    private val seen = AtomicLong(Long.MIN_VALUE)

    /**
     * The best answer the device has for the current time, in epoch millis.
     *
     * Reads the persisted floor but does not write it back; see [checkpoint].
     */
    suspend fun now(): Long = now(read())

    /**
     * Reads the current time like [now] and persists it as the new floor.
     */
    suspend fun checkpoint(): Long {
        val observed = now(read())
        write(observed)
        return observed
    }

    /**
     * Records [moment] as a time the clock is known to have reached. Only a moment strictly later
     * than the last trusted one is accepted, so the floor can't be pushed around by repeated or
     * older values.
     */
    suspend fun trust(moment: Long) {
        val lastIssued = store.get("clock_last_issued_ms")?.toLongOrNull()
        if (lastIssued != null && moment <= lastIssued) return // not later: no advance
        store.put("clock_last_issued_ms", moment.toString())
        write(moment)
        seen.set(moment)
    }

    private fun now(state: State): Long {
        // With no floor stored, Long.MIN_VALUE leaves the answer to the wall clock and earlier
        // reads.
        val fromFloor = state.floor?.let { floor ->
            val sameBoot = state.uptime != null && state.bootCount == device.bootCount()
            // Example: floor 1000, stored uptime 500, current uptime 800 in the same boot gives
            // 1300. A missing stored uptime or a changed boot count falls back to the bare floor.
            if (!sameBoot) floor
            else floor + (device.uptime() - state.uptime).coerceAtLeast(0)
        } ?: Long.MIN_VALUE

        // updateAndGet may rerun this lambda under contention; taking a max keeps retries
        // harmless, and no read falls below an earlier one.
        return seen.updateAndGet { previous ->
            maxOf(previous, device.wallClock(), fromFloor)
        }
    }

    private suspend fun read(): State = State(
        floor = store.get("clock_floor_ms")?.toLongOrNull(),
        uptime = store.get("clock_uptime_ms")?.toLongOrNull(),
        bootCount = store.get("clock_boot_count")?.toIntOrNull(),
    )

    private suspend fun write(floor: Long) {
        store.put("clock_floor_ms", floor.toString())
        // Stored with the floor so the next read can add the uptime elapsed since this write.
        store.put("clock_uptime_ms", device.uptime().toString())
        store.put("clock_boot_count", device.bootCount().toString())
    }

    private class State(
        val floor: Long?,
        val uptime: Long?,
        val bootCount: Int?,
    )
}
