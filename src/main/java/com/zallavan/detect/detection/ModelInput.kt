package com.zallavan.detect.detection

import java.nio.ByteBuffer
import java.nio.FloatBuffer

/** Channels per pixel in the model input (RGB). */
internal const val MODEL_INPUT_CHANNELS = 3

/**
 * Packs a row-major ARGB_8888 pixel buffer into [into] as normalized RGB floats, ready to be
 * wrapped in a 1x[MODEL_INPUT_CHANNELS]x[Bitmap.getHeight]x[Bitmap.getWidth] input tensor.
 *
 * [Bitmap.getPixels]'s `IntArray` stride is the bitmap's width, so [pixels] must be exactly
 * `width * height`. Normalization is a bare `/255` to `[0,1]` per channel.
 *
 * For [TensorLayout.NCHW] each pixel's R/G/B floats land at offsets `0`/`w*h`/`2*w*h` from the
 * start, matching the `[1, 3, H, W]` shape. For [TensorLayout.NHWC] they are appended in pixel
 * order, matching the `[1, H, W, 3]` shape.
 */
internal fun packRgbNormalized(
    pixels: IntArray,
    width: Int,
    height: Int,
    into: FloatBuffer,
    layout: TensorLayout = TensorLayout.NHWC,
) {
    // Exact size, stricter than lumaFromArgb, because p walks pixels in the same order as the
    // writes.
    require(pixels.size == width * height) {
        "expected ${width * height} pixels for ${width}x$height, got ${pixels.size}"
    }
    val floatsNeeded = width * height * MODEL_INPUT_CHANNELS
    require(into.capacity() >= floatsNeeded) {
        "buffer holds ${into.capacity()} floats, need $floatsNeeded"
    }
    // clear sets position to 0 and limit to capacity, so NHWC's relative puts start at index 0.
    into.clear()
    var p = 0
    for (y in 0 until height) {
        for (x in 0 until width) {
            val pixel = pixels[p]
            val r = ((pixel shr 16) and 0xFF) / 255f
            val g = ((pixel shr 8) and 0xFF) / 255f
            val b = (pixel and 0xFF) / 255f
            when (layout) {
                TensorLayout.NHWC -> {
                    into.put(r)
                    into.put(g)
                    into.put(b)
                }
                TensorLayout.NCHW -> {
                    // Absolute puts leave the position unchanged. For 2x2, pixel 1's G goes to
                    // index 5 and its B to index 9.
                    into.put(p, r)
                    into.put(width * height + p, g)
                    into.put(2 * width * height + p, b)
                }
            }
            p++
        }
    }
    // For NHWC the relative puts moved the position to 3*w*h; rewind returns it to 0 so a reader
    // starts at the first float.
    into.rewind()
}

/**
 * Reads [count] float32 values in [buffer]'s byte order from [buffer] into a fresh
 * [FloatArray]. The buffer's capacity, byte order, and read position are left untouched.
 */
internal fun readTensor(buffer: ByteBuffer, count: Int): FloatArray {
    // Four bytes per float32.
    val bytesNeeded = count * 4
    require(buffer.capacity() >= bytesNeeded) {
        "buffer holds ${buffer.capacity()} bytes, need $bytesNeeded"
    }
    val out = FloatArray(count)
    // A duplicated ByteBuffer has its own position and starts big-endian, so the order is copied,
    // and rewind reads from byte 0 whatever the caller's position.
    buffer.duplicate().order(buffer.order()).let { view ->
        view.rewind()
        view.asFloatBuffer().get(out)
    }
    return out
}

/**
 * How many float32 values one [MODEL_INPUT_CHANNELS]-channel `size`x`size` input
 * tensor needs.
 */
internal fun Int.modelInputFloats(): Int =
    this * this * MODEL_INPUT_CHANNELS
