package com.zallavan.detect.data.local

import com.zallavan.detect.detection.Shape

/**
 * Owns at most one model. Asking for a different shape opens the new runner
 * and closes the previous one.
 */
class SingleModelRunners(private val open: (Shape) -> TfLiteRunner?) : AutoCloseable {
    private var loaded: TfLiteRunner? = null
    private var loadedShape: Shape? = null

    val isLoaded: Boolean get() = loaded != null

    fun get(shape: Shape): TfLiteRunner? {
        // Asking for the same shape returns the current runner without reopening it.
        if (loadedShape == shape) return loaded
        // If opening fails, null is returned and the previous runner stays loaded. The new runner
        // opens before the old one closes.
        val runner = open(shape) ?: return null
        loaded?.close()
        loaded = runner
        loadedShape = shape
        return runner
    }

    override fun close() {
        loaded?.close()
        loaded = null
        loadedShape = null
    }
}
