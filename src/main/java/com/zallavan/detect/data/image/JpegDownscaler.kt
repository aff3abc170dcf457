package com.zallavan.detect.data.image

import com.zallavan.detect.detection.MAX_CAPTURE_DIMENSION
import com.zallavan.detect.detection.fitWithinMax
import com.zallavan.detect.detection.sampleSizeFor

/**
 * Shrinks an original so that its longest side is at most [maxSize].
 *
 * The policy lives here and the pixels live in the injected [JpegCodec].
 */
class JpegDownscaler(
    private val codec: JpegCodec,
    private val maxSize: Int = MAX_CAPTURE_DIMENSION,
) {
    /**
     * Always returns something to upload. The fallback is the original, so a
     * failure here degrades to keeping the source unchanged.
     */
    fun downscale(source: ByteArray): ByteArray {
        // When the header cannot be read, the bytes are uploaded unchanged.
        val original = codec.readSize(source) ?: return source
        val target = fitWithinMax(original.width, original.height, maxSize)

        // Images already inside the limit are returned as they are rather
        // than re-encoded.
        if (target == original) return source

        return try {
            // Quality falls back to the interface default of 92.
            codec.resample(source, sampleSize = sampleSizeFor(original, target), target) ?: source
        } catch (_: Exception) {
            source
        } catch (_: OutOfMemoryError) {
            source
        }
    }
}
