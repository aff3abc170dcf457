package com.zallavan.detect.data.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zallavan.detect.detection.ImageSize
import com.zallavan.detect.detection.LUMA_TARGET
import com.zallavan.detect.detection.LumaImage
import com.zallavan.detect.detection.fitWithinMax
import com.zallavan.detect.detection.lumaFromArgb
import com.zallavan.detect.detection.sampleSizeFor

/**
 * Decodes a JPEG into a [LumaImage] downscaled to at most 512 pixels on its
 * longest side. Returns null if the bytes cannot be decoded.
 */
class LumaDecoder {
    fun decode(source: ByteArray): LumaImage? {
        // An unreadable image yields null rather than an exception.
        return try {
            decodeOrThrow(source)
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }

    private fun decodeOrThrow(source: ByteArray): LumaImage? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // A failed header parse leaves the size at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val target = fitWithinMax(bounds.outWidth, bounds.outHeight, LUMA_TARGET)
        val options = BitmapFactory.Options().apply {
            // Sampling during decode keeps the full-size pixels out of memory; the exact 512 bound
            // comes from the scale below.
            inSampleSize = sampleSizeFor(ImageSize(bounds.outWidth, bounds.outHeight), target)
        }
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, options) ?: return null
        // Recycle the pre-scale decode even if scaling throws, unless it is the scaled bitmap itself.
        val scaled = try {
            Bitmap.createScaledBitmap(decoded, target.width, target.height, true)
        } finally {
            if (decoded.width != target.width || decoded.height != target.height) {
                decoded.recycle()
            }
        }
        try {
            // With the longest side at most 512, this holds at most 512 × 512 = 262144 ints.
            val pixels = IntArray(scaled.width * scaled.height)
            // A stride equal to the width packs the rows with no gaps, which matches the width
            // passed to lumaFromArgb.
            scaled.getPixels(pixels, 0, scaled.width, 0, 0, scaled.width, scaled.height)
            return lumaFromArgb(pixels, scaled.width, scaled.height)
        } finally {
            scaled.recycle()
        }
    }
}
