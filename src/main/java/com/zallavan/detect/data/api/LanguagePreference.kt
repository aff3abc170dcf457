package com.zallavan.detect.data.api

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the viewer's interface-language choice.
 */
class LanguagePreference(private val dataStore: DataStore<Preferences>) {

    /** Emits the saved interface language; null until one is set. */
    val language: Flow<Language?> = dataStore.data.map { prefs ->
        Language.fromCode(prefs[KEY])
    }

    /** Persists the selected language. */
    suspend fun select(language: Language) {
        // Stores the code, so changing an entry's code makes earlier saved choices read back as
        // null.
        dataStore.edit { prefs -> prefs[KEY] = language.code }
    }

    /** Persists a language by its code; ignored when unrecognised. */
    suspend fun selectCode(code: String) {
        Language.fromCode(code)?.let { select(it) }
    }

    private companion object {
        /**
         * This key name is persisted, so renaming it loses every saved choice.
         */
        val KEY = stringPreferencesKey("interface_language")
    }
}
