package com.zallavan.detect.data.api

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.zallavan.detect.detection.Shape

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persists the selected capture [Shape] (DataStore-backed). */
class ShapePreference(private val dataStore: DataStore<Preferences>) {

    /** The selected shape, decoded from its stored wire value. */
    val shape: Flow<Shape> = dataStore.data.map { prefs ->
        Shape.fromWire(prefs[KEY])
    }

    /** Persists [shape] as the selected capture shape. */
    suspend fun select(shape: Shape) {
        // The shape is stored as its wire string, so fromWire must be able to read back every
        // value written here.
        dataStore.edit { it[KEY] = shape.wire }
    }

    private companion object {
        /**
         * This key string is what is on disk; changing it orphans earlier selections, and shape
         * then decodes a missing (null) value.
         */
        val KEY = stringPreferencesKey("capture_shape")
    }
}
