package com.zallavan.detect.data.api

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the user's selected interface theme in a [DataStore] under a
 * single string key.
 */
class ThemePreference(private val dataStore: DataStore<Preferences>) {

    /**
     * The currently selected [Theme], resolved from the stored value via
     * [Theme.fromStored]; null until one is chosen.
     */
    val theme: Flow<Theme?> = dataStore.data.map { prefs -> Theme.fromStored(prefs[KEY]) }

    /** Persist [theme] as the new stored selection. */
    suspend fun select(theme: Theme) {
        // Overwrites any earlier selection in one atomic edit.
        dataStore.edit { prefs -> prefs[KEY] = theme.stored }
    }

    companion object {
        /**
         * Renaming this key orphans selections already saved; reads would find nothing under the
         * new name until a theme is chosen again.
         */
        val KEY = stringPreferencesKey("interface_theme")
    }
}
