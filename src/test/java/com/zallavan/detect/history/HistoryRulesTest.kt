/*
 * Exercises the local history store under Robolectric. It checks the newest-first paging and the
 * per-owner counts, and that a save writes the photo before the row. It checks the weekly aging
 * sweep that PhotoAgingWorker runs over backdated rows, and opening a hand-built version 1
 * database. Most tests go through app.container.localHistory, which shares the on-disk history.db
 * and the history photo folder. The save-failure test instead builds a repository over an
 * in-memory Room DAO, so it can wrap that DAO and choose the photo root.
 */
package com.zallavan.detect.history

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.BitmapFactory
import androidx.room.Room
import androidx.work.testing.TestListenableWorkerBuilder
import com.zallavan.detect.app
import com.zallavan.detect.data.db.HistoryDatabase
import com.zallavan.detect.data.db.LocalHistoryRepository
import com.zallavan.detect.data.db.RecordDao
import com.zallavan.detect.data.db.RecordEntity
import com.zallavan.detect.data.db.localHistory
import com.zallavan.detect.data.image.AndroidJpegCodec
import com.zallavan.detect.data.image.HistoryImageStore
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.work.PhotoAgingWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryRulesTest {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The leading 7L keeps the
     * product a Long.
     */
    private val week = 7L * 24 * 60 * 60 * 1000
    /**
     * Builds the repository from explicit parts, so a test can pass a DAO that throws or a photo
     * root that cannot hold files.
     */
    private fun repository(dao: RecordDao, root: File) = LocalHistoryRepository(dao, HistoryImageStore(root), AndroidJpegCodec())

    @Test fun pagesAreNewestFirstPerOwnerAndCountAtTheStoredThreshold() = runBlocking {
        val history = app.container.localHistory
        val ids = (1..3).map { n ->
            Thread.sleep(2)
            // Record n gets n detections scored 0.9, so the three records hold 1, 2 and 3 boxes;
            // !! fails the test if save returns null.
            history.save("demo", jpeg(), detected(Shape.CIRCLE, *FloatArray(n) { 0.9f }), ProcessingMode.ONLINE)!!
        }
        // A record for a different owner, which must not appear in the pages or the count for
        // "demo".
        history.save("anna", jpeg(), detected(Shape.SQUARE, 0.9f), ProcessingMode.ONLINE)
        // Raises the threshold of the newest record to 0.95, above every 0.9 score, so its count
        // drops to 0.
        history.setConf(ids[2], 0.95f)

        // The second argument is a row offset: offset 0 with limit 2 gives the two newest ids.
        assertEquals(listOf(ids[2], ids[1]), history.page("demo", 0, 2).map { it.id })
        // Offset 2 with limit 2 leaves only the oldest record, so the last page is shorter than
        // the limit.
        assertEquals(listOf(ids[0]), history.page("demo", 2, 2).map { it.id })
        // Counts are taken at each record's stored threshold, newest first: 3 boxes at 0.95 give
        // 0, 2 boxes at the default give 2, and 1 box gives 1.
        assertEquals(listOf(0, 2, 1), history.page("demo", 0).map { it.count })
        // count is the number of rows per owner and does not depend on thresholds.
        assertEquals(3, history.count("demo"))
        assertEquals(1, history.count("anna"))
        assertEquals(listOf(Shape.SQUARE), history.page("anna", 0).map { it.shape })
    }

    @Test fun savePutsThePhotoFirstAndRemovesItWhenTheRowFails() = runBlocking {
        // An in-memory database, so rows from this test do not reach history.db.
        val dao = Room.inMemoryDatabaseBuilder(app, HistoryDatabase::class.java).build().records()
        val root = File(app.filesDir, "photos")
        var photoBeforeRow = false
        // Forwards every DAO call to the real DAO except insert. insert notes whether the photo
        // file already exists under root, then throws like a failing disk.
        val failing = object : RecordDao by dao {
            override suspend fun insert(record: RecordEntity) {
                photoBeforeRow = File(root, record.imagePath).isFile
                throw SQLiteException("disk full")
            }
        }
        // A failed insert makes save return null rather than throw.
        assertNull(repository(failing, root).save("demo", jpeg(), detected(Shape.CIRCLE), ProcessingMode.ONLINE))
        // Proves the photo was on disk before the row was attempted.
        assertTrue(photoBeforeRow)
        // The photo written before the failed insert has been deleted; orEmpty covers a root that
        // listFiles reports as null.
        assertTrue(root.listFiles().orEmpty().isEmpty())

        // A photo that cannot be read, or cannot be written, leaves no row behind.
        assertNull(repository(dao, root).save("demo", byteArrayOf(1, 2, 3), detected(Shape.CIRCLE), ProcessingMode.ONLINE))
        // A plain file at the photo root, so no photo can be written beneath it.
        val blocked = File(app.filesDir, "not-a-dir").apply { writeText("x") }
        assertNull(repository(dao, blocked).save("demo", jpeg(), detected(Shape.CIRCLE), ProcessingMode.ONLINE))
        // Neither the unreadable bytes nor the unwritable root left a row behind.
        assertEquals(0, dao.count("demo"))
    }

    @Test fun theAgingSweepShrinksAndMarksPhotosOlderThanAWeek() = runBlocking {
        val history = app.container.localHistory
        // A large photo, which the sweep should shrink once it is backdated.
        val old = history.save("demo", jpeg(1600, 1200), detected(Shape.CIRCLE, 0.9f), ProcessingMode.ONLINE)!!
        // This record's photo is deleted below, to show that the sweep still marks a row that has
        // no file.
        val gone = history.save("demo", jpeg(), detected(Shape.CIRCLE, 0.9f), ProcessingMode.ONLINE)!!
        // The same size as old but left recent, so it must stay byte for byte the same.
        val recent = history.save("demo", jpeg(1600, 1200), detected(Shape.CIRCLE, 0.9f), ProcessingMode.ONLINE)!!
        // Opens Room's database file directly to backdate rows with plain SQL.
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("history.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        // Moves old and gone one minute past the week: week + 60,000 ms.
        db.execSQL("UPDATE records SET createdAt = createdAt - ? WHERE id IN (?, ?)", arrayOf<Any>(week + 60_000, old, gone))
        File(app.filesDir, "history/$gone.jpg").delete()
        // Photos live at history/<id>.jpg under filesDir; the bytes are kept to compare after the
        // sweep.
        val recentBytes = File(app.filesDir, "history/$recent.jpg").readBytes()

        // Runs the worker's body directly, without WorkManager scheduling.
        TestListenableWorkerBuilder<PhotoAgingWorker>(app).build().doWork()

        val oldFile = File(app.filesDir, "history/$old.jpg")
        // inJustDecodeBounds reads only the dimensions and decodes no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        oldFile.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, bounds) }
        // 1600×1200 became 1280×960, a factor of 0.8 on both sides, so the 4:3 aspect is kept.
        assertEquals(1280 to 960, bounds.outWidth to bounds.outHeight)
        assertArrayEquals(recentBytes, File(app.filesDir, "history/$recent.jpg").readBytes())
        // A row counts as aged when its photoAgedAt column is not null.
        fun aged(id: String) = db.rawQuery("SELECT photoAgedAt FROM records WHERE id = ?", arrayOf(id)).use { it.moveToFirst(); !it.isNull(0) }
        assertTrue(aged(old))
        assertTrue(aged(gone))
        assertFalse(aged(recent))

        // A marked photo is not touched again.
        val shrunk = oldFile.readBytes()
        // A second pass at the current time ages nothing more, because old is already marked.
        assertEquals(0, history.ageOldPhotos(System.currentTimeMillis()))
        assertArrayEquals(shrunk, oldFile.readBytes())
        db.close()
    }

    @Test fun aVersionOneDatabaseMigratesToThree() = runBlocking {
        // The databases directory may not exist yet in a fresh test app, so it is created first.
        val file = app.getDatabasePath("history.db").apply { parentFile?.mkdirs() }
        // Builds the version 1 schema by hand, without the later columns such as the feedback-sent
        // marker or photoAgedAt.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL(
                "CREATE TABLE records (id TEXT NOT NULL, owner TEXT NOT NULL, createdAt INTEGER NOT NULL, shape TEXT NOT NULL, " +
                    "mode TEXT NOT NULL, boxesJson TEXT NOT NULL, rawCount INTEGER NOT NULL, suggestedConf REAL NOT NULL, " +
                    "conf REAL NOT NULL, imagePath TEXT NOT NULL, imageWidth INTEGER NOT NULL, imageHeight INTEGER NOT NULL, " +
                    "inferenceMs INTEGER DEFAULT NULL, accelerator TEXT DEFAULT NULL, remoteId TEXT DEFAULT NULL, " +
                    "feedbackRating TEXT DEFAULT NULL, feedbackComment TEXT DEFAULT NULL, uploadedAt INTEGER DEFAULT NULL, PRIMARY KEY(id))",
            )
            v1.execSQL("CREATE INDEX index_records_owner_createdAt ON records (owner, createdAt)")
            // The row stores shape and mode as lowercase text; the assertion below reads 'square'
            // back as Shape.SQUARE.
            v1.execSQL(
                "INSERT INTO records (id, owner, createdAt, shape, mode, boxesJson, rawCount, suggestedConf, conf, imagePath, imageWidth, imageHeight) " +
                    "VALUES ('r1', 'demo', 1000, 'square', 'online', '[]', 0, 0.25, 0.25, 'r1.jpg', 64, 48)",
            )
            // Sets SQLite's user_version to 1, so opening through Room starts from version 1.
            v1.version = 1
        }

        // Opens the history through the normal factory, which has to open the version 1 file built
        // above.
        val history = localHistory(app)
        assertEquals(listOf("r1" to Shape.SQUARE), history.page("demo", 0).map { it.id to it.shape })
        // The migrated row reads as not yet sent, and markFeedbackSent can then set it.
        assertFalse(history.get("r1")!!.feedbackSent)
        history.markFeedbackSent("r1", 2000)
        assertTrue(history.get("r1")!!.feedbackSent)
        // The photo is gone, so the sweep marks the row (photoAgedAt) without resizing anything.
        assertEquals(0, history.ageOldPhotos(System.currentTimeMillis()))
    }
}
