package com.zallavan.detect.data.api

import com.zallavan.detect.detection.DetectionEngine
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape

/**
 * A [DetectionEngine] that routes each capture to either the online or the offline engine, based
 * on the current [mode] read at the time of each call.
 */
class SwitchingDetectionEngine(
    private val mode: suspend () -> ProcessingMode,
    private val online: DetectionEngine,
    private val offline: DetectionEngine,
) : DetectionEngine {

    /**
     * mode() is read once per call, so a mode switch applies from the next capture; a detection
     * already started finishes on the engine it was routed to.
     */
    override suspend fun detect(image: ByteArray, shape: Shape): DetectionResult =
        when (mode()) {
            ProcessingMode.ONLINE -> online.detect(image, shape)
            ProcessingMode.OFFLINE -> offline.detect(image, shape)
        }
}
