package com.zallavan.detect

import com.zallavan.detect.data.api.ProcessingModePreference
import com.zallavan.detect.detection.ProcessingMode

// Stores the chosen processing mode through the preference.
private class ProcessingModeSelector(
    private val preference: ProcessingModePreference,
) : suspend (ProcessingMode) -> Unit {
    /**
     * Suspends until select returns; the selector keeps no copy of the mode.
     */
    override suspend fun invoke(mode: ProcessingMode) = preference.select(mode)
}
