package com.zallavan.detect.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zallavan.detect.StackCountApp

/**
 * Background sweep that ages old photos in the local history. Succeeds
 * without doing anything when the app container is not available.
 */
class PhotoAgingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as? StackCountApp)?.container ?: return Result.success()
        // Photo age is measured against the wall-clock time at which this sweep runs.
        container.localHistory.ageOldPhotos(System.currentTimeMillis())
        return Result.success()
    }
}
