/*
 * Wraps a TensorFlow Lite CPU interpreter that memory-maps its model either from a file or from an
 * asset and creates the interpreter on first access. inputSize and run both read tensor shapes
 * from that interpreter, so each first call triggers loading. run allocates a fresh output buffer
 * per call and returns a flat float array, truncated to YOLO_CHANNELS channel rows when the model
 * emits a different channel count. close releases the interpreter only if it was ever created.
 */
package com.zallavan.detect.data.local

import android.content.Context

import com.zallavan.detect.detection.YOLO_CHANNELS
import com.zallavan.detect.detection.readTensor

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.channels.FileChannel

import org.tensorflow.lite.Interpreter

/**
 * Android [TfLiteRunner]: loads the shipped `.tflite` from assets (or from disk when [file] is
 * given) and runs the CPU interpreter on [threads] threads.
 *
 * The interpreter is opened lazily on first use.
 */
class AssetTfLiteRunner(
  private val context: Context,
  private val assetPath: String,
  private val threads: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, MAX_THREADS),
  private val file: File? = null,
) : TfLiteRunner {

  override val accelerator: String
    get() = "CPU"

  /**
   * Created by the first read of inputSize or the first run call.
   */
  private val lazyInterpreter: Lazy<Interpreter> = lazy { open() }

  override val inputSize: Int
    get() {
      val shape = lazyInterpreter.value.getInputTensor(0).shape()
      // A square NHWC input such as [1, 640, 640, 3] gives 640; any other shape throws
      // IllegalArgumentException.
      require(shape.size == 4 && shape[1] == shape[2] && shape[3] == 3) {
        "expected a square NHWC image input, got ${shape.joinToString()}"
      }
      return shape[1]
    }

  override fun run(input: FloatBuffer): FloatArray {
    val interpreter = lazyInterpreter.value
    val outputShape = interpreter.getOutputTensor(0).shape()
    require(outputShape.size == 3) {
      "expected [1, channels, anchors], got ${outputShape.joinToString()}"
    }
    val channels = outputShape[1]
    val anchors = outputShape[2]

    // The buffer holds channels × anchors floats at 4 bytes each, so [1, 84, 8400] needs 2,822,400
    // bytes.
    val output =
      ByteBuffer.allocateDirect(channels * anchors * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
    interpreter.run(input, output)

    val tensor = readTensor(output, channels * anchors)
    // Keep only the first five channel rows (box plus the first class row).
    return if (channels == YOLO_CHANNELS) tensor else tensor.copyOf(anchors * YOLO_CHANNELS)
  }

  override fun close() {
    // Checking isInitialized keeps close from loading a model that was never used.
    if (lazyInterpreter.isInitialized()) {
      lazyInterpreter.value.close()
    }
  }

  /**
   * Nothing is cancellable here, so this does nothing.
   */
  override fun cancel() {}

  private fun open(): Interpreter {
    val options =
      Interpreter.Options()
        .setUseXNNPACK(true)
        .setNumThreads(threads)

    val model =
      if (file != null) {
        // The whole file is mapped read-only, and the mapping stays usable after the stream is
        // closed.
        FileInputStream(file).use { stream ->
          stream.channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
        }
      } else {
        // openFd only works for assets stored uncompressed in the APK, and the map covers just
        // this asset's byte range within it.
        context.assets.openFd(assetPath).use { descriptor ->
          FileInputStream(descriptor.fileDescriptor).use { stream ->
            stream.channel.map(
              FileChannel.MapMode.READ_ONLY,
              descriptor.startOffset,
              descriptor.declaredLength,
            )
          }
        }
      }
    return Interpreter(model, options)
  }

  private companion object {
    /**
     * The default thread count clamps the processor count to 1..4, so an 8-core device uses 4
     * threads.
     */
    const val MAX_THREADS = 4
  }
}
