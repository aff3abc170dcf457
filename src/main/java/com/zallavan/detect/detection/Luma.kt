package com.zallavan.detect.detection

import kotlin.math.roundToInt

const val LUMA_TARGET = 512

/**
 * BT.601 luma of a row-major ARGB_8888 buffer; [pixels] must hold at least `width * height`
 * values. Coefficients: `Y = 0.299 R + 0.587 G + 0.114 B`.
 */
fun lumaFromArgb(pixels: IntArray, width: Int, height: Int): LumaImage {
    // A minimum only: pixels past width * height are ignored.
    require(pixels.size >= width * height) {
        "need ${width * height} pixels for ${width}x$height, got ${pixels.size}"
    }
    val count = width * height
    val luma = ByteArray(count)
    for (i in 0 until count) {
        val pixel = pixels[i]
        // Alpha in bits 24..31 is dropped.
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        // The weights sum to 1, so white maps to 255; the clamp absorbs float rounding.
        val v = (0.299f * r + 0.587f * g + 0.114f * b).roundToInt().coerceIn(0, 255)
        luma[i] = v.toByte()
    }
    return LumaImage(width, height, luma)
}
