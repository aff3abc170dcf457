package com.zallavan.detect.data.local

import com.zallavan.detect.detection.TensorLayout

/**
 * Turns encoded image bytes into a square letterboxed model tensor, reporting the
 * fit so predicted boxes can be mapped back to source pixels.
 */
interface ModelInputCodec {
    /**
     * Decode → letterbox → pack for [layout]. Returns `null` when the bytes are
     * not a decodable image.
     */
    fun letterbox(
        source: ByteArray,
        size: Int,
        layout: TensorLayout = TensorLayout.NHWC,
    ): PreparedInput?
}
