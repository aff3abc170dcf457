package com.zallavan.detect.data.image

import com.zallavan.detect.detection.ImageSize

/**
 * The codec [JpegDownscaler] needs, behind an interface so the policy around it
 * can be unit-tested on the JVM.
 */
interface JpegCodec {

    /**
     * The pixel dimensions of [source], read from its header without decoding
     * any pixels, or null when they cannot be read.
     */
    fun readSize(source: ByteArray): ImageSize?

    /**
     * Decodes [source] at roughly [sampleSize]-fold reduction, then resizes the
     * result to exactly [target] and encodes it as JPEG at [quality].
     *
     * Null means the bytes could not be decoded; [JpegDownscaler] keeps the
     * original.
     */
    fun resample(source: ByteArray, sampleSize: Int, target: ImageSize, quality: Int = WEB_JPEG_QUALITY): ByteArray?
}
