/*
 * Saves the selected processing mode in a Preferences DataStore as its wire string and reads it
 * back through fromWire: select writes it, mode streams each change, and current takes one
 * snapshot.
 */
package com.zallavan.detect.data.api

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.zallavan.detect.detection.ProcessingMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Persists the user's chosen [ProcessingMode]. */
class ProcessingModePreference(private val dataStore: DataStore<Preferences>) {

    /**
     * When the key has never been written, prefs[KEY] is null, and fromWire receives that null.
     */
    val mode: Flow<ProcessingMode> = dataStore.data.map { prefs ->
        ProcessingMode.fromWire(prefs[KEY])
    }

    /** Current selection snapshot. */
    suspend fun current(): ProcessingMode = mode.first()

    suspend fun select(mode: ProcessingMode) {
        dataStore.edit { it[KEY] = mode.wire }
    }

    private companion object {
        /**
         * Renaming this key would make values that were already saved unreachable.
         */
        val KEY = stringPreferencesKey("processing_mode")
    }
}
