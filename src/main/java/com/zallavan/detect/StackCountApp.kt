package com.zallavan.detect

import android.app.Application
import androidx.work.Configuration

import com.zallavan.detect.diagnostics.CrashHandler
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.diagnostics.DiagnosticsJournal
import com.zallavan.detect.work.schedulePhotoAging
import com.zallavan.detect.work.scheduleLicenseRefresh

import java.io.File

class StackCountApp : Application(), Configuration.Provider {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /** The journal that records faults and crashes. */
    lateinit var journal: DiagnosticsJournal
        private set

    override fun onCreate() {
        super.onCreate()
        journal =
            DiagnosticsJournal(
                file = File(filesDir, "diagnostics/journal.jsonl"),
                versionName = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
            )
        // Faults and uncaught crashes are journalled before the container is built; the crash
        // handler chains to the previously installed handler.
        Diagnostics.faults = Diagnostics.Faults(journal::record)
        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(journal::record, Thread.getDefaultUncaughtExceptionHandler()),
        )
        // Built last, so faults raised while constructing it are already journalled.
        container = AppContainer(this)
        // KEEP policies make these safe on every start.
        scheduleLicenseRefresh(this)
        schedulePhotoAging(this)
    }

    /** WorkManager initialises itself on first use from this, where no startup provider ran. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Releases the offline model once memory runs low. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // TRIM_MEMORY_RUNNING_LOW and every higher level release the model, so stronger trim
        // signals free it too.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            container.releaseOfflineModel()
        }
    }
}
