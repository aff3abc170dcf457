package com.zallavan.detect.data.license

/**
 * Uptime restarts at each boot, so compare it only within one bootCount.
 */
interface DeviceClock {
    /** Wall clock in epoch milliseconds — tamperable via system settings. */
    fun wallClock(): Long

    /** Milliseconds since the last boot — monotonic, cannot be rolled back. */
    fun uptime(): Long

    /** Boot counter — increments on every reboot. */
    fun bootCount(): Int
}
