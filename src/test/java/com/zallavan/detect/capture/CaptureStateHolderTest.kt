package com.zallavan.detect.capture

import com.zallavan.detect.detection.*
import com.zallavan.detect.ui.camera.CaptureState
import com.zallavan.detect.ui.camera.CaptureStateHolder
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test

/**
 * Exercises CaptureStateHolder with fake engines and lambdas under runTest, reading holder.state
 * after each step. The photo and the detection reply wait on CompletableDeferreds, so runCurrent
 * can stop the holder in Capturing and in Sending. Later tests cover a missing or failing photo,
 * failures inside the quality and history callbacks, retry of the kept photo, reset and
 * cancellation.
 */
class CaptureStateHolderTest {
    private val photo = byteArrayOf(1, 2, 3)
    private val result = DetectionResult("r1", Shape.SQUARE, listOf(DetectionBox("c", 0.9f, 0f, 0f, 0.1f, 0.1f)), 0.4f, 1)
    private val quality = PhotoQuality(0.5f, 0.5f, 0f, 0.9f, 0.5f, 0.3f, 500f, 1)

    /**
     * Wraps a lambda as a DetectionEngine, so each test scripts its own replies.
     */
    private fun engine(detect: suspend (ByteArray, Shape) -> DetectionResult) = object : DetectionEngine {
        override suspend fun detect(image: ByteArray, shape: Shape) = detect(image, shape)
    }

    @Test fun aCaptureMovesThroughCapturingAndSendingToDoneAndDropsAnOverlappingOne() = runTest {
        val shot = CompletableDeferred<ByteArray?>()
        val reply = CompletableDeferred<DetectionResult>()
        var measured: Triple<ByteArray, List<DetectionBox>, Float>? = null
        val holder = CaptureStateHolder(
            engine = engine { _, _ -> reply.await() },
            measureQuality = { p, boxes, conf -> measured = Triple(p, boxes, conf); quality },
            saveToHistory = { _, r -> "rec-${r.id}" },
        )
        // Launched, so the capture suspends on shot while the test goes on; runCurrent brings it
        // to Capturing.
        launch { holder.capture(Shape.SQUARE) { shot.await() } }
        runCurrent()
        assertEquals(CaptureState.Capturing, holder.state.value)
        // A capture that overlaps a running one returns at once without taking a photo; fail()
        // inside the lambda would throw if it did.
        holder.capture(Shape.CIRCLE) { fail("an overlapping capture took a photo"); photo }
        shot.complete(photo)
        runCurrent()
        assertEquals(CaptureState.Sending(photo, Shape.SQUARE), holder.state.value)
        reply.complete(result)
        runCurrent()
        assertEquals(CaptureState.Done(photo, result, quality, "rec-r1"), holder.state.value)
        // measureQuality gets the photo, the result's boxes and 0.4, the value given as the
        // result's fourth argument.
        assertEquals(Triple(photo, result.boxes, 0.4f), measured)
    }

    @Test fun noPhotoOrAFailingCameraReturnsToIdleAndFailingQualityOrHistoryStillEndsDone() = runTest {
        val holder = CaptureStateHolder(
            engine = engine { _, _ -> result },
            measureQuality = { _, _, _ -> throw IllegalStateException("decode") },
            saveToHistory = { _, _ -> throw IOException("disk") },
        )
        // A null photo from the camera means nothing to send, so the state goes back to Idle.
        holder.capture(Shape.CIRCLE) { null }
        assertEquals(CaptureState.Idle, holder.state.value)
        holder.capture(Shape.CIRCLE) { throw IOException("camera") }
        assertEquals(CaptureState.Idle, holder.state.value)
        holder.capture(Shape.SQUARE) { photo }
        // Quality and history that throw only leave their fields null; the capture still ends
        // Done.
        assertEquals(CaptureState.Done(photo, result, null, null), holder.state.value)
    }

    @Test fun aFailedDetectionKeepsThePhotoForRetryAndOtherErrorsBecomeFailed() = runTest {
        // The engine consumes the replies in order, one per send: a Rejected failure, a plain
        // IOException, then a result.
        val replies = ArrayDeque<() -> DetectionResult>(listOf({ throw DetectionFailure.Rejected("no") }, { throw IOException("timeout") }, { result }))
        val sent = mutableListOf<Pair<ByteArray, Shape>>()
        val holder = CaptureStateHolder(engine = engine { image, shape -> sent += image to shape; replies.removeFirst()() })
        holder.retry() // nothing to retry while Idle
        assertEquals(CaptureState.Idle, holder.state.value)

        holder.capture(Shape.CIRCLE) { photo }
        val rejected = holder.state.value as CaptureState.Failed
        assertSame(photo, rejected.photo)
        assertTrue(rejected.failure is DetectionFailure.Rejected)
        holder.retry()
        // An exception that is not a DetectionFailure is wrapped as Failed, with its class's
        // simple name and its message as the detail.
        assertEquals("IOException: timeout", ((holder.state.value as CaptureState.Failed).failure as DetectionFailure.Failed).detail)
        holder.retry()
        assertEquals(CaptureState.Done(photo, result, null, null), holder.state.value)
        // All three sends carried the same kept photo with the shape of the first capture.
        assertEquals(List(3) { photo to Shape.CIRCLE }, sent)
        holder.reset()
        assertEquals(CaptureState.Idle, holder.state.value)
    }

    @Test fun cancellingADetectionDropsThePhotoToIdle() = runTest {
        // The engine never completes, so the capture waits in Sending until it is cancelled.
        val holder = CaptureStateHolder(engine = engine { _, _ -> CompletableDeferred<DetectionResult>().await() })
        val job = launch { holder.capture(Shape.SQUARE) { photo } }
        runCurrent()
        job.cancel()
        runCurrent()
        // Cancelling drops the photo and returns to Idle, not to Failed.
        assertEquals(CaptureState.Idle, holder.state.value)
    }
}
