package com.zallavan.detect.data.local

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import com.zallavan.detect.detection.TensorLayout
import com.zallavan.detect.detection.YOLO_CHANNELS
import com.zallavan.detect.detection.normalizeBoxChannels
import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.nio.channels.FileChannel

/**
 * ONNX Runtime [TfLiteRunner].
 *
 * Expects a single NCHW float32 input of `[1, 3, s, s]` and one
 * `[1, channels, anchors]` output. Only the first five channels are returned.
 */
class OnnxRunner(
    private val context: Context,
    private val assetPath: String = "",
    private val file: File? = null,
    private val threads: Int = DEFAULT_THREADS,
    private val provider: Provider = Provider.CPU,
    private val sessionThreads: Int = DEFAULT_SESSION_THREADS,
) : TfLiteRunner {

    /** The execution provider requested for the session. */
    enum class Provider { CPU, NNAPI, XNNPACK }

    override val layout: TensorLayout = TensorLayout.NCHW

    /** Name of the execution provider the session was configured with. */
    private var actual: String = "CPU"

    /**
     * Reading session forces the lazy open, so actual reports the configured provider rather than
     * its initial value.
     */
    override val accelerator: String get() { session; return actual }

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()

    // The session is opened on first use.
    private val lazySession = lazy { open() }
    private val session: OrtSession by lazySession
    private val inputName: String get() = session.inputNames.first()
    private val runOptions = OrtSession.RunOptions()

    override val inputSize: Int get() {
        val input = session.inputInfo[inputName]?.info as? TensorInfo
            ?: error("input ${session.inputNames.first()} is not a tensor")
        val dims = input.shape
        require(dims.size == 4 && dims[2] == dims[3]) {
            "expected a square NCHW image input, got ${dims.joinToString()}"
        }
        require(dims[2] > 0) { "input side is dynamic (${dims[2]}); export with a fixed imgsz" }
        return dims[2].toInt()
    }

    override fun run(input: FloatBuffer): FloatArray {
        val size = inputSize.toLong()
        // Clear any terminate left over from an earlier cancel().
        runOptions.setTerminate(false)
        // Rewinding makes the tensor read from position zero even if the caller left the buffer
        // positioned at its end after filling it.
        input.rewind()
        OnnxTensor.createTensor(env, input, longArrayOf(1, 3, size, size)).use { tensor ->
            session.run(mapOf(inputName to tensor), runOptions).use { result ->
                val output = result[0] as OnnxTensor
                val dims = output.info.shape
                require(dims.size == 3) { "expected [1, channels, anchors], got ${dims.joinToString()}" }
                val channels = dims[1].toInt()
                val anchors = dims[2].toInt()
                val buffer = output.floatBuffer
                // The floats are copied out here because the result and its tensors are closed
                // when this block exits.
                val normalized = FloatArray(buffer.remaining()).also { buffer.get(it) }
                normalizeBoxChannels(normalized, anchors, size.toInt())
                // The output is channel-major, so each channel row holds anchors floats. With 6
                // channels and 8400 anchors, the first 42000 floats are the five kept rows.
                return if (channels == YOLO_CHANNELS) {
                    normalized
                } else {
                    // Keep the first five channel rows; any further channels are dropped.
                    normalized.copyOf(anchors * YOLO_CHANNELS)
                }
            }
        }
    }

    /**
     * Run clears this flag on entry, so a cancel issued before run starts has no effect.
     */
    override fun cancel() = runOptions.setTerminate(true)

    override fun close() {
        // Checking isInitialized avoids loading the model only to close it when the session was
        // never used.
        if (lazySession.isInitialized()) session.close()
        runOptions.close()
    }

    /** Builds the session from [file] when set, otherwise from the memory-mapped asset. */
    private fun open(): OrtSession {
        val options = OrtSession.SessionOptions()
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        when (provider) {
            Provider.CPU -> {
                options.setIntraOpNumThreads(threads)
                actual = "CPU"
            }
            Provider.NNAPI -> {
                options.setIntraOpNumThreads(threads)
                options.addNnapi()
                actual = "NNAPI"
            }
            Provider.XNNPACK -> {
                // Keep ORT's own thread count separate from XNNPACK's worker pool.
                options.setIntraOpNumThreads(sessionThreads.takeIf { it > 0 } ?: 1)
                options.addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
                actual = "XNNPACK"
            }
        }
        // When file is set, it is used and assetPath is ignored.
        // The options are closed once the session is made from them.
        file?.let { return env.createSession(it.absolutePath, options).also { options.close() } }
        // Maps only the asset's slice of the package file. The mapping stays valid after the
        // stream is closed.
        val buffer = context.assets.openFd(assetPath).use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).use { stream ->
                stream.channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    descriptor.startOffset,
                    descriptor.declaredLength,
                )
            }
        }
        return env.createSession(buffer, options).also { options.close() }
    }

    private companion object {
        const val DEFAULT_THREADS = 4
        const val DEFAULT_SESSION_THREADS = 2
    }
}
