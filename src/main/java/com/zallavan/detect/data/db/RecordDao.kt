package com.zallavan.detect.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** SQL for the local history records. */
@Dao
interface RecordDao {

    /**
     * The default conflict strategy aborts, so inserting an existing id throws.
     */
    @Insert
    suspend fun insert(record: RecordEntity)

    @Query(
        "SELECT * FROM records WHERE owner = :owner " +
            "ORDER BY createdAt DESC LIMIT :limit OFFSET :offset"
    )
    /**
     * Offset paging, newest first; the owner/createdAt index serves this filter and order.
     */
    suspend fun page(owner: String, offset: Int, limit: Int): List<RecordEntity>

    @Query("SELECT * FROM records WHERE id = :id LIMIT 1")
    suspend fun get(id: String): RecordEntity?

    @Query("UPDATE records SET conf = :conf WHERE id = :id")
    suspend fun setConf(id: String, conf: Float)

    @Query(
        "UPDATE records SET feedbackRating = :rating, feedbackComment = :comment " +
            "WHERE id = :id"
    )
    /**
     * Null arguments clear the stored rating or comment.
     */
    suspend fun setFeedback(id: String, rating: String?, comment: String?)

    @Query("UPDATE records SET feedbackSentAt = :at WHERE id = :id")
    suspend fun markFeedbackSent(id: String, at: Long)

    /** Mark a record as uploaded, storing its remote id and upload time. */
    @Query("UPDATE records SET remoteId = :remoteId, uploadedAt = :uploadedAt WHERE id = :id")
    suspend fun markUploaded(id: String, remoteId: String, uploadedAt: Long)

    /**
     * Photos due to age — not yet marked aged, older than the cutoff — oldest first.
     */
    @Query(
        "SELECT * FROM records " +
            "WHERE photoAgedAt IS NULL AND createdAt < :before AND imagePath <> '' " +
            "ORDER BY createdAt ASC LIMIT :limit"
    )
    /**
     * Rows with an empty imagePath are skipped. Marked rows drop out, so repeated calls work
     * through the backlog oldest first.
     */
    suspend fun dueForAging(before: Long, limit: Int): List<RecordEntity>

    /** Mark a photo aged so the pass never touches it again. */
    @Query("UPDATE records SET photoAgedAt = :at WHERE id = :id")
    suspend fun markPhotoAged(id: String, at: Long)

    @Query("SELECT COUNT(*) FROM records WHERE owner = :owner")
    suspend fun count(owner: String): Int
}
