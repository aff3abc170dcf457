/*
 * Checks that both periodic WorkManager jobs are already enqueued with a one-day interval, then
 * runs each worker directly rather than through the scheduler. The licence worker is pointed at a
 * loopback HttpServer that logs each request and answers with a TestLicensor token. The ageing
 * worker acts on a history record whose createdAt is rewritten in SQLite to eight days back. The
 * second test checks that scheduling again keeps the existing request.
 */
package com.zallavan.detect.shell

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.sun.net.httpserver.HttpServer
import com.zallavan.detect.app
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.work.LICENSE_REFRESH_WORK
import com.zallavan.detect.work.LicenseRefreshWorker
import com.zallavan.detect.work.PHOTO_AGING_WORK
import com.zallavan.detect.work.PhotoAgingWorker
import com.zallavan.detect.work.scheduleLicenseRefresh
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The daily licence refresh and the photo-ageing sweep: scheduled by StackCountApp.onCreate, and each does its work when run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundWorkTest {
    private val work get() = WorkManager.getInstance(app)

    /**
     * single() insists on exactly one WorkInfo under the unique name, failing on none or several.
     */
    private fun scheduled(name: String) = work.getWorkInfosForUniqueWork(name).get().single()

    @Test fun startSchedulesBothDailyJobsAndEachWorkerDoesItsWork() {
        for (name in listOf(LICENSE_REFRESH_WORK, PHOTO_AGING_WORK)) {
            assertEquals(WorkInfo.State.ENQUEUED, scheduled(name).state)
            assertEquals(DAY, scheduled(name).periodicityInfo!!.repeatIntervalMillis)
        }

        // The licence refresh asks the licence server with the signed-in session; a token that
        // the app's pinned key does not vouch for is refused.
        val licensor = TestLicensor()
        val asked = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free loopback port, which is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            asked += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")}"
            // The token is signed by the test licensor, whose key the app does not pin.
            val body = """{"token":"${licensor.token(T0, T0 + DAY, T0 + 2 * DAY)}"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            runBlocking {
                // Points the app at the local server and plants a session token and username for
                // the worker to use.
                app.container.serverAddress.override("http://127.0.0.1:${server.address.port}")
                app.container.secureStore.put("session_token", "tok-1")
                app.container.secureStore.put("session_username", "demo")
            }
            assertEquals(ListenableWorker.Result.success(), runWorker<LicenseRefreshWorker>())
            assertEquals(listOf("POST /license/token Bearer tok-1"), asked)
            // The refused token leaves the user with no known licence state, yet the worker still
            // reports success.
            assertNull(runBlocking { app.container.licenseRepository.stateIfKnown("demo") })
        } finally {
            // Stopping in finally shuts the server even when an assertion fails.
            server.stop(0)
        }

        // The sweep shrinks a photo older than a week to 1280 px on its long side.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val id = runBlocking { app.container.localHistory.save("demo", photo, DetectionResult(null, Shape.CIRCLE, emptyList(), 0.5f, 0), ProcessingMode.ONLINE) }!!
        SQLiteDatabase.openDatabase(app.getDatabasePath("history.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // The update has no WHERE clause, so every row in records becomes eight days old,
            // making the saved run eligible for the sweep.
            it.execSQL("UPDATE records SET createdAt = ?", arrayOf(System.currentTimeMillis() - 8 * DAY))
        }
        assertEquals(ListenableWorker.Result.success(), runWorker<PhotoAgingWorker>())
        val aged = runBlocking { app.container.localHistory.get(id)!!.photo!!.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the size, not the pixels.
        BitmapFactory.decodeByteArray(aged, 0, aged.size, bounds)
        assertEquals(1280 to 640, bounds.outWidth to bounds.outHeight)
    }

    @Test fun aLaterStartKeepsTheEnqueuedRequest() {
        val first = scheduled(LICENSE_REFRESH_WORK).id
        // A second scheduling call leaves the enqueued request's id unchanged, so the existing
        // work is kept, not replaced.
        scheduleLicenseRefresh(app)
        assertEquals(first, scheduled(LICENSE_REFRESH_WORK).id)
    }

    /**
     * Builds the worker with TestListenableWorkerBuilder and calls doWork directly, skipping
     * WorkManager's constraints and timing; the cast expects W to be a CoroutineWorker.
     */
    private inline fun <reified W : ListenableWorker> runWorker() =
        runBlocking { (TestListenableWorkerBuilder.from(app, W::class.java).build() as androidx.work.CoroutineWorker).doWork() }
}
