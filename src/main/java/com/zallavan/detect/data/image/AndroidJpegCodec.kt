package com.zallavan.detect.data.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zallavan.detect.detection.ImageSize
import java.io.ByteArrayOutputStream

/**
 * The Bitmap-backed [JpegCodec]. Decoding and scaling run on the system's
 * own image stack.
 */
class AndroidJpegCodec : JpegCodec {

    override fun readSize(source: ByteArray): ImageSize? {
        // inJustDecodeBounds parses the header without allocating any pixels,
        // the cheapest way to learn the dimensions.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, options)
        // The header parse reports -1 for an unreadable image, so any non-positive size means the
        // bytes could not be read.
        return if (options.outWidth > 0 && options.outHeight > 0) {
            ImageSize(options.outWidth, options.outHeight)
        } else {
            null
        }
    }

    override fun resample(
        source: ByteArray,
        sampleSize: Int,
        target: ImageSize,
        quality: Int,
    ): ByteArray? {
        // The decoder treats inSampleSize as a power of two, so the decode only roughly shrinks
        // the image; createScaledBitmap then sets the exact target.
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // Null here means undecodable bytes; the caller then keeps the original.
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, options) ?: return null

        val scaled = try {
            // Filtering is on so the downscale is smoothed, not just point-sampled.
            Bitmap.createScaledBitmap(decoded, target.width, target.height, true)
        } finally {
            // createScaledBitmap may return `decoded` itself when the target
            // equals the decoded size; only recycle it when it is a distinct
            // bitmap we created.
            if (decoded.width != target.width || decoded.height != target.height) {
                decoded.recycle()
            }
        }
        return try {
            ByteArrayOutputStream().also { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }.toByteArray()
        } finally {
            // The JPEG bytes are already copied out of the stream, so the scaled bitmap can be
            // freed.
            scaled.recycle()
        }
    }
}
