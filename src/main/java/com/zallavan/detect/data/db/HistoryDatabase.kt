/*
 * Room database at schema version 3 whose records table is reached through RecordDao.
 */
package com.zallavan.detect.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [RecordEntity::class],
    version = 3,
    exportSchema = true,
)
abstract class HistoryDatabase : RoomDatabase() {
    abstract fun records(): RecordDao
}
