/*
 * Room migrations that bring the records table from schema version 1 to 3, each adding one
 * nullable integer column.
 */
package com.zallavan.detect.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE records ADD COLUMN feedbackSentAt INTEGER DEFAULT NULL")
    }
}

/**
 * Room chains 1→2 then 2→3, so existing rows keep NULL here.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE records ADD COLUMN photoAgedAt INTEGER DEFAULT NULL")
    }
}
