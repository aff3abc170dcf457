package com.zallavan.detect.data.db

import android.content.Context
import androidx.room.Room
import com.zallavan.detect.data.api.Feedback
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.image.AndroidJpegCodec
import com.zallavan.detect.data.image.HistoryImageStore
import com.zallavan.detect.data.image.JpegCodec
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.countAbove
import com.zallavan.detect.detection.fitWithinMax
import com.zallavan.detect.detection.sampleSizeFor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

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

/**
 * Owns the on-device grid history. The [save] write ORDER is the crash-safety
 * invariant: the full-res photo goes to disk *first*; only if that succeeds do we insert the row,
 * and if the insert then fails we delete the just-written photo. So a failed save can't leave a
 * row that promises a photo that isn't there, nor a photo file that no row tracks.
 *
 * I/O runs on [io] so callers on the main thread can't block the UI. [get] returns null when a
 * record is absent.
 */
class LocalHistoryRepository(
    private val dao: RecordDao,
    private val images: HistoryImageStore,
    private val codec: JpegCodec,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Stores a full-res photo + its run; returns the new row id, or null if anything failed. */
    suspend fun save(owner: String, photo: ByteArray, result: DetectionResult, mode: ProcessingMode): String? =
        withContext(io) {
            // Reading the size first means a photo whose dimensions can't be read is never written
            // to disk, and the row stores these dimensions.
            val size = codec.readSize(photo) ?: return@withContext null
            // The same id keys both the row and the photo file, so a failed insert can find and
            // delete its photo by path.
            val id = UUID.randomUUID().toString()
            val path = images.write(id, photo) ?: return@withContext null // step 1: photo first
            // One timestamp serves as both createdAt and uploadedAt, so a run that already has a
            // backend id records them as equal.
            val now = System.currentTimeMillis()
            try {
                // step 2: row. The edited conf seeds from the model value; a run that already
                // carries a backend id is stored as uploaded.
                dao.insert(
                    RecordEntity(
                        id = id, owner = owner, createdAt = now,
                        shape = result.shape.wire, mode = mode.wire,
                        boxesJson = encodeBoxes(result.boxes), rawCount = result.rawCount,
                        suggestedConf = result.suggestedConf, conf = result.suggestedConf,
                        imagePath = path, imageWidth = size.width, imageHeight = size.height,
                        inferenceMs = result.inferenceMs, accelerator = result.accelerator,
                        remoteId = result.id, uploadedAt = if (result.id != null) now else null,
                    ),
                )
                id
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive() // cancellation must propagate, not be cleared
                images.delete(path) // step 2 failed → remove the orphan photo
                null
            }
        }

    /** One cursor page, newest-first: photo + run + the live (current-conf) tap-count. */
    suspend fun page(owner: String, offset: Int, limit: Int = HISTORY_PAGE): List<HistoryEntry> =
        withContext(io) {
            dao.page(owner, offset, limit).map { row ->
                val result = row.toResult(decodeBoxes(row.boxesJson))
                // The count comes from the row's current conf, not rawCount, so an edited conf
                // changes the grid count.
                HistoryEntry(row.id, row.createdAt, Shape.fromWire(row.shape), result.countAbove(row.conf), images.file(row.imagePath))
            }
        }

    suspend fun count(owner: String): Int = withContext(io) { dao.count(owner) }

    /** Full result + photo for the fullscreen viewer, or null if the run was removed. */
    suspend fun get(id: String): StoredRun? = withContext(io) {
        val row = dao.get(id) ?: return@withContext null
        // An unrecognised rating wire value yields no feedback, and any stored comment is dropped
        // with it.
        val feedback = FeedbackRating.fromWire(row.feedbackRating)?.let { r -> Feedback(r, row.feedbackComment) }
        StoredRun(row.id, row.createdAt, row.toResult(decodeBoxes(row.boxesJson)), images.file(row.imagePath),
            row.imageWidth, row.imageHeight, row.conf, feedback, row.remoteId, row.feedbackSentAt != null)
    }

    /** Persists an edited conf for the fullscreen viewer + grid count. */
    suspend fun setConf(id: String, conf: Float) {
        withContext(io) { dao.setConf(id, conf) }
    }

    /** Persists the fullscreen feedback (rating + optional comment). */
    suspend fun setFeedback(id: String, rating: FeedbackRating, comment: String?) {
        withContext(io) { dao.setFeedback(id, rating.wire, comment) }
    }

    /** Records that the initial upload succeeded and keeps the backend id. */
    suspend fun markUploaded(id: String, remoteId: String, uploadedAt: Long) {
        withContext(io) { dao.markUploaded(id, remoteId, uploadedAt) }
    }

    /** Records that the feedback was sent. */
    suspend fun markFeedbackSent(id: String, at: Long) {
        withContext(io) { dao.markFeedbackSent(id, at) }
    }

    /**
     * Resizes up to [limit] local photos older than [after] and marks them aged so they're
     * skipped next time. Rows whose photo file is gone are marked aged too. Returns how many
     * were actually resized.
     */
    suspend fun ageOldPhotos(now: Long, after: Long = AGE_PHOTOS_AFTER_MILLIS, limit: Int = AGE_PHOTOS_BATCH): Int =
        withContext(io) {
            var done = 0
            // With the default, after is 604,800,000 ms, which is 7 days, and the cutoff is that
            // far before now.
            for (row in dao.dueForAging(now - after, limit)) {
                val file = images.file(row.imagePath)
                if (file == null) {
                    dao.markPhotoAged(row.id, now) // already gone — nothing to shrink
                    continue
                }
                // A photo that fails to shrink stays unmarked, so later runs retry it and it still
                // takes up one of the limit slots.
                val resized = shrink(file.readBytes()) ?: continue
                // The row is marked aged only after the replace succeeds, so a failed replace
                // leaves it due again.
                if (images.replace(row.imagePath, resized)) {
                    dao.markPhotoAged(row.id, now)
                    done++
                }
            }
            done
        }

    /** Downscale to max 1280px. Null/OOM → leave the photo untouched. */
    private fun shrink(photo: ByteArray): ByteArray? {
        val size = codec.readSize(photo) ?: return null
        val target = fitWithinMax(size.width, size.height, AGED_MAX_SIDE)
        return try {
            codec.resample(photo, sampleSizeFor(size, target), target, AGED_JPEG_QUALITY)
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null // a malformed photo can OOM the decode — leave it untouched
        }
    }
}
