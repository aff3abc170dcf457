package com.zallavan.detect.ui.camera

import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionEngine
import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.PhotoQuality
import com.zallavan.detect.detection.Shape
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coordinates a capture against the detection engine and holds the resulting state.
 *
 * [capture] and [retry] are suspend functions; the caller supplies its own scope to launch them.
 *
 * [capture] swallows failures of its photo source rather than rethrowing them, returning the state to
 * Idle. Detection failures are surfaced through [CaptureState.Failed] instead, where they can be shown
 * to the user and retried.
 */
class CaptureStateHolder(
    private val engine: DetectionEngine,
    private val measureQuality: suspend (ByteArray, List<DetectionBox>, Float) -> PhotoQuality? = { _, _, _ -> null },
    private val saveToHistory: suspend (ByteArray, DetectionResult) -> String? = { _, _ -> null },
) {
    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    /**
     * Capture a photo with [take] (a camera capture, for instance) and send it for detection.
     *
     * Returns immediately without calling [take] if the state is not Idle. Otherwise the state
     * moves to [CaptureState.Sending], the photo is detected, and the state settles on
     * [CaptureState.Done] or [CaptureState.Failed]. A null photo returns the state to Idle.
     */
    suspend fun capture(shape: Shape, take: suspend () -> ByteArray?) {
        // Only a caller that finds the state Idle moves it to Capturing, so overlapping captures
        // are dropped rather than run twice.
        if (!_state.compareAndSet(CaptureState.Idle, CaptureState.Capturing)) return
        val photo: ByteArray? = try {
            take()
        } catch (e: CancellationException) {
            _state.value = CaptureState.Idle
            throw e
        } catch (e: Exception) {
            // A failed capture yields no photo to resend; drop back to Idle.
            _state.value = CaptureState.Idle
            return
        }
        if (photo == null) {
            _state.value = CaptureState.Idle
            return
        }
        _state.value = CaptureState.Sending(photo, shape)
        send(photo, shape)
    }

    /** Re-send the photo kept by a [CaptureState.Failed], retrying only the detection call. */
    suspend fun retry() {
        val failed = _state.value as? CaptureState.Failed ?: return
        val sending = CaptureState.Sending(failed.photo, failed.shape)
        // Proceeds only if the state still equals the Failed that was read; a reset or another
        // retry in between makes this return without sending.
        if (!_state.compareAndSet(failed, sending)) return
        send(failed.photo, failed.shape)
    }

    /** Drop the result (or failure) and return to Idle. */
    fun reset() {
        _state.value = CaptureState.Idle
    }

    private suspend fun send(photo: ByteArray, shape: Shape) {
        try {
            val result = engine.detect(photo, shape)
            // Quality and history failures become null, so a successful detection always reaches
            // Done; quality is measured before the result is stored.
            _state.value = CaptureState.Done(photo, result, measured(photo, result), stored(photo, result))
        } catch (e: CancellationException) {
            // Cancellation drops the photo and returns to Idle instead of leaving a retryable
            // Failed.
            _state.value = CaptureState.Idle
            throw e
        } catch (e: DetectionFailure) {
            _state.value = CaptureState.Failed(photo, shape, e)
        } catch (e: Exception) {
            // Wraps any other error so Failed always carries a DetectionFailure, such as
            // "IOException: timeout".
            _state.value = CaptureState.Failed(photo, shape, DetectionFailure.Failed("${e::class.simpleName}: ${e.message}"))
        }
    }

    private suspend fun measured(photo: ByteArray, result: DetectionResult): PhotoQuality? =
        try {
            measureQuality(photo, result.boxes, result.suggestedConf)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    private suspend fun stored(photo: ByteArray, result: DetectionResult): String? =
        try {
            saveToHistory(photo, result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
}
