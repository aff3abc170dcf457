package com.zallavan.detect.data.local

import com.zallavan.detect.detection.TensorLayout
import java.nio.FloatBuffer

/** The minimal model-runner contract, kept small so decoding and scanning can be
 *  tested with a fake. */
interface TfLiteRunner : AutoCloseable {
    /**
     * Defaults to NHWC. Runners that take channel-first input, such as OnnxRunner, override it.
     */
    val layout: TensorLayout get() = TensorLayout.NHWC

    /** Side the model expects (square). */
    val inputSize: Int
    /** Runs one inference and returns the raw output buffer. */
    fun run(input: FloatBuffer): FloatArray

    /** Name of the accelerator the model runs on. */
    val accelerator: String

    /** Asks an in-flight [run] to return as soon as the backend permits. */
    fun cancel()
}
