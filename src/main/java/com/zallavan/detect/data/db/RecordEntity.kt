/*
 * Room entity for one row of the "records" table. Each row holds a detection run for an owner,
 * with its boxes kept as a JSON string, the confidence values, the image path and its size. The
 * nullable columns, for timing, accelerator, remote id, feedback and timestamps, default to NULL
 * in the schema.
 */
package com.zallavan.detect.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index leads with owner and then createdAt, so it serves queries that filter by
 * owner and sort or range by time. Queries on createdAt alone cannot use it.
 */
@Entity(tableName = "records", indices = [Index(value = ["owner", "createdAt"])])
data class RecordEntity(
    @PrimaryKey val id: String,
    val owner: String,
    val createdAt: Long,
    val shape: String,
    val mode: String,
    val boxesJson: String,
    val rawCount: Int,
    val suggestedConf: Float,
    val conf: Float,
    val imagePath: String,
    val imageWidth: Int,
    val imageHeight: Int,
    @ColumnInfo(defaultValue = "NULL") val inferenceMs: Long? = null,
    @ColumnInfo(defaultValue = "NULL") val accelerator: String? = null,
    @ColumnInfo(defaultValue = "NULL") val remoteId: String? = null,
    @ColumnInfo(defaultValue = "NULL") val feedbackRating: String? = null,
    @ColumnInfo(defaultValue = "NULL") val feedbackComment: String? = null,
    @ColumnInfo(defaultValue = "NULL") val uploadedAt: Long? = null,
    @ColumnInfo(defaultValue = "NULL") val feedbackSentAt: Long? = null,
    @ColumnInfo(defaultValue = "NULL") val photoAgedAt: Long? = null
)
