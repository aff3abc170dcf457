package com.zallavan.detect.data.db

import android.content.Context
import androidx.room.Room
import com.zallavan.detect.data.image.AndroidJpegCodec
import com.zallavan.detect.data.image.HistoryImageStore
import com.zallavan.detect.data.image.JpegCodec
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.Shape
import java.io.File

const val AGED_JPEG_QUALITY = 80
const val AGED_MAX_SIDE = 1280

/** One week. */
const val AGE_PHOTOS_AFTER_MILLIS = 604800000L
/**
 * Caps how many photos one aging pass rewrites.
 */
const val AGE_PHOTOS_BATCH = 20
private const val DATABASE_NAME = "history.db"
const val HISTORY_PAGE = 50
private const val PHOTO_DIRECTORY = "history"

internal fun RecordEntity.toResult(boxes: List<DetectionBox>): DetectionResult =
    DetectionResult(
        remoteId,
        Shape.fromWire(shape),
        boxes,
        suggestedConf,
        rawCount,
        inferenceMs,
        accelerator,
    )

/** The live repository, backed by its own Room database and image files. */
fun localHistory(context: Context): LocalHistoryRepository {
    // The schema is at version 3, and each later version needs its migration added here or opening
    // an existing database fails. Using the application context keeps the database from holding an
    // Activity.
    val dao = Room.databaseBuilder(context.applicationContext, HistoryDatabase::class.java, DATABASE_NAME)
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .build()
        .records()
    val store = HistoryImageStore(File(context.filesDir, PHOTO_DIRECTORY))
    val codec: JpegCodec = AndroidJpegCodec()
    return LocalHistoryRepository(dao, store, codec)
}
