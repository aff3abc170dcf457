package com.zallavan.detect.capture

import com.zallavan.detect.data.image.JpegCodec
import com.zallavan.detect.data.image.JpegDownscaler
import com.zallavan.detect.detection.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Tests JpegDownscaler through a fake JpegCodec that reports a fixed size and records each
 * resample call, along with the size helpers fitWithinMax and sampleSizeFor. The cap is 2560 px on
 * the longer side. A photo at or under the cap, or one whose size cannot be read, comes back as
 * the same array.
 */
class DownscaleTest {
    private class Codec(val size: ImageSize?, val resampled: () -> ByteArray?) : JpegCodec {
        val calls = mutableListOf<Triple<Int, ImageSize, Int>>()
        override fun readSize(source: ByteArray) = size
        override fun resample(source: ByteArray, sampleSize: Int, target: ImageSize, quality: Int): ByteArray? {
            calls += Triple(sampleSize, target, quality)
            return resampled()
        }
    }

    private val photo = ByteArray(8)

    @Test fun onlyAPhotoOverTheCapIsResampledAndAnyFailureKeepsTheOriginal() {
        val small = Codec(ImageSize(2560, 1000)) { ByteArray(1) }
        assertSame(photo, JpegDownscaler(small).downscale(photo))
        assertEquals(0, small.calls.size)
        assertSame(photo, JpegDownscaler(Codec(null) { ByteArray(1) }).downscale(photo))

        val out = ByteArray(2)
        val large = Codec(ImageSize(6000, 4000)) { out }
        assertSame(out, JpegDownscaler(large).downscale(photo))
        // 6000x4000 fits to 2560x1707 (4000 × 2560 / 6000 ≈ 1706.7, rounded). Sample 2 decodes at
        // 3000x2000, still at or above the target, and quality 92 is used.
        assertEquals(listOf(Triple(2, ImageSize(2560, 1707), 92)), large.calls)

        // A null result, an exception and even an OutOfMemoryError from resample all fall back to
        // the original array.
        for (failing in listOf({ null }, { throw IllegalStateException() }, { throw OutOfMemoryError() })) {
            assertSame(photo, JpegDownscaler(Codec(ImageSize(6000, 4000), failing)).downscale(photo))
        }
    }

    @Test fun fitKeepsTheAspectOnTheLongerSideAndTheSampleStaysAtOrAboveTheTarget() {
        assertEquals(ImageSize(2560, 1920), fitWithinMax(4000, 3000))
        assertEquals(ImageSize(1920, 2560), fitWithinMax(3000, 4000))
        assertEquals(ImageSize(800, 600), fitWithinMax(800, 600))
        // A very wide, short image still keeps at least one pixel on its short side.
        assertEquals(ImageSize(512, 1), fitWithinMax(10000, 10, 512))
        // Sample 4 decodes 4000x3000 at 1000x750, still at or above 1000x700; sample 8 would fall
        // below.
        assertEquals(4, sampleSizeFor(ImageSize(4000, 3000), ImageSize(1000, 700)))
        assertEquals(1, sampleSizeFor(ImageSize(4000, 3000), ImageSize(3000, 2000)))
        // A zero target still gives a sample of 1.
        assertEquals(1, sampleSizeFor(ImageSize(4000, 3000), ImageSize(0, 0)))
    }
}
