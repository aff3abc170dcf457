package com.zallavan.detect.data.local

import com.zallavan.detect.detection.DetectionEngine
import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.MIN_MODEL_CONF
import com.zallavan.detect.detection.NMS_IOU
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.YOLO_CHANNELS
import com.zallavan.detect.detection.YoloOutput
import com.zallavan.detect.detection.decodeYoloBoxes
import com.zallavan.detect.detection.detectedClass
import com.zallavan.detect.detection.nonMaximumSuppression
import com.zallavan.detect.detection.suggestConf
import java.nio.FloatBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The on-device engine: letterboxes the image, runs the TFLite model under a
 * watchdog, then decodes, suppresses and maps the boxes back to source pixels.
 */
class LocalDetectionEngine(
    private val runners: (Shape) -> TfLiteRunner?,
    private val input: ModelInputCodec,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    /**
     * Stage telemetry for [detect] (`stage`, elapsedMs). Stages only — never
     * image content.
     */
    private val onStage: (stage: String, elapsedMs: Long) -> Unit = { _, _ -> },
) : DetectionEngine {

    override suspend fun detect(image: ByteArray, shape: Shape): DetectionResult =
        withContext(dispatcher) {
            val runner = runners(shape)
                ?: throw DetectionFailure.ModelMissing("no model bundled for ${shape.wire}")
            // The current stage is kept so a failure message names where it
            // happened without carrying any image content.
            var stage = "load"
            val t0 = System.nanoTime()
            var stageStart = t0
            // Reports the time spent in the stage being left, then switches to the next one;
            // "done" itself is never reported.
            fun enter(next: String) {
                val now = System.nanoTime()
                onStage(stage, (now - stageStart) / NANOS_PER_MILLI)
                stageStart = now
                stage = next
            }
            val detections = try {
                val size = runner.inputSize
                // `null` means the bytes could not be decoded as an image.
                enter("letterbox")
                val prepared = input.letterbox(image, size, runner.layout)
                    ?: throw DetectionFailure.Failed("letterbox: not a readable image")
                enter("invoke")
                val output = runWithWatchdog(runner, prepared.buffer)
                enter("decode")
                val boxes = decodeYoloBoxes(
                    YoloOutput(output, anchors = output.size / YOLO_CHANNELS),
                    size = size,
                    minConf = MIN_MODEL_CONF,
                )
                val suppressed = nonMaximumSuppression(boxes, NMS_IOU)
                // Map every kept box back to source pixels.
                val mapped = suppressed.map { prepared.fit.toDetectionBox(it, shape.detectedClass) }
                enter("done")
                mapped
            } catch (e: CancellationException) {
                // Cooperative cancellation must propagate untouched.
                throw e
            } catch (e: DetectionFailure) {
                // Already typed; propagate as is.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes a typed failure naming the stage.
                throw DetectionFailure.Failed("$stage: ${e::class.simpleName}: ${e.message}")
            } catch (e: OutOfMemoryError) {
                // Heap pressure is reported as a typed failure too.
                throw DetectionFailure.Failed("$stage: out of memory (${e.message})")
            }
            // Covers letterbox, invoke and decode, not just the model call.
            val elapsedMs = (System.nanoTime() - t0) / NANOS_PER_MILLI
            // Count and suggested confidence come from the already-suppressed set.
            val countAtSeed = detections.size
            val seedConfidence = suggestConf(detections.map { it.conf })
            DetectionResult(
                id = null,
                shape = shape,
                boxes = detections,
                suggestedConf = seedConfidence,
                rawCount = countAtSeed,
                inferenceMs = elapsedMs,
                accelerator = runner.accelerator,
            )
        }

    /**
     * Runs the model while a watchdog aborts it through [TfLiteRunner.cancel]
     * once [timeoutMs] has passed.
     */
    private suspend fun runWithWatchdog(runner: TfLiteRunner, buffer: FloatBuffer): FloatArray =
        coroutineScope {
            // The watchdog runs on its own dispatcher, so its delay can still fire while run
            // blocks this thread, even if the engine dispatcher has a single thread.
            val watchdog = launch(Dispatchers.Default) {
                delay(timeoutMs)
                runner.cancel()
            }
            try {
                runner.run(buffer)
            } finally {
                // Cancelling here lets a run that finished early stop the watchdog from cancelling
                // a later run, and keeps coroutineScope from waiting the full timeout.
                watchdog.cancel()
            }
        }

    private companion object {
        /**
         * 180000 ms is three minutes.
         */
        const val DEFAULT_TIMEOUT_MS = 180_000L
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
