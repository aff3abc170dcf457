package com.zallavan.detect.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zallavan.detect.StackCountApp

/**
 * Background re-verification of the Pro licence.
 *
 * Requires network (see [scheduleLicenseRefresh]). Succeeds without doing
 * anything when the app container is not available.
 */
class LicenseRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Returns success rather than retry when the application is not StackCountApp or has no
        // container, so no retries pile up.
        val container = (applicationContext as? StackCountApp)?.container ?: return Result.success()
        container.refreshLicense()
        return Result.success()
    }
}
