/*
 * Schedules a daily LicenseRefreshWorker run as unique periodic work that waits for a connected
 * network, so repeated calls leave a single schedule in place.
 */
@file:JvmName("LicenseRefreshWorkerKt")

package com.zallavan.detect.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

const val LICENSE_REFRESH_WORK = "license-refresh"

/**
 * With KEEP, an existing schedule under LICENSE_REFRESH_WORK stays as it is and the new request is
 * dropped, so calling again does not restart its period.
 */
val LICENSE_REFRESH_POLICY = ExistingPeriodicWorkPolicy.KEEP

fun scheduleLicenseRefresh(context: Context) {
    val request = PeriodicWorkRequestBuilder<LicenseRefreshWorker>(1, TimeUnit.DAYS)
        .setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        )
        .build()
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(
            LICENSE_REFRESH_WORK,
            LICENSE_REFRESH_POLICY,
            request,
        )
}
