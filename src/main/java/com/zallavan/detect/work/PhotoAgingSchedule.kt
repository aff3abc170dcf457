/*
 * Schedules a daily PhotoAgingWorker run as unique periodic work, held back until the device is
 * both charging and idle.
 */
package com.zallavan.detect.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

const val PHOTO_AGING_WORK = "photo-aging"

/**
 * KEEP leaves an already enqueued "photo-aging" schedule untouched, so calling schedulePhotoAging
 * again does not reset its timing.
 */
val PHOTO_AGING_POLICY = ExistingPeriodicWorkPolicy.KEEP

fun schedulePhotoAging(context: Context) {
    val request = PeriodicWorkRequestBuilder<PhotoAgingWorker>(1, TimeUnit.DAYS)
        .setConstraints(
            Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiresDeviceIdle(true)
                .build()
        )
        .build()
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(
            PHOTO_AGING_WORK,
            PHOTO_AGING_POLICY,
            request,
        )
}
