package com.zallavan.detect.data.api

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Resolves the server base URL.
 *
 * Resolution order:
 *   1. Stored, non-blank override (DataStore)
 *   2. The default passed to the constructor
 *
 * The override is read from DataStore on every call rather than cached.
 * Trailing slashes are stripped from the result.
 */
class ServerAddress(
    private val dataStore: DataStore<Preferences>,
    private val default: String,
) {
    suspend fun current(): String {
        // A whitespace-only stored value counts as unset and falls back to the default.
        val override = dataStore.data.first()[KEY]?.trim()?.takeIf { it.isNotEmpty() }
        return normalize(override ?: default)
    }

    suspend fun override(url: String?) {
        // Null or blank input removes the key instead of storing an empty override.
        val trimmed = url?.trim().orEmpty()
        dataStore.edit { prefs ->
            if (trimmed.isEmpty()) prefs.remove(KEY) else prefs[KEY] = trimmed
        }
    }

    private fun normalize(url: String): String = url.trimEnd('/')

    private companion object {
        val KEY = stringPreferencesKey("server_address_override")
    }
}
