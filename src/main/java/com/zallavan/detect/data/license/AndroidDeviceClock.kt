/*
 * Backs DeviceClock with System.currentTimeMillis, SystemClock.elapsedRealtime and the global
 * BOOT_COUNT setting.
 */
package com.zallavan.detect.data.license

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

class AndroidDeviceClock(context: Context) : DeviceClock {

    private val resolver: ContentResolver = context.applicationContext.contentResolver

    override fun wallClock(): Long = System.currentTimeMillis()

    override fun uptime(): Long = SystemClock.elapsedRealtime()

    override fun bootCount(): Int =
        Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, UNKNOWN_BOOT)

    private companion object {
        // Returned when the BOOT_COUNT setting is absent.
        const val UNKNOWN_BOOT = -1
    }
}
