/*
 * Checks the offline model rules one at a time, without the UI. OfflineModels must accept a
 * catalogue only when it holds exactly the known shapes. spaceFor must count what is still missing
 * plus ten percent. ModelDownloader must resume a partial download and drop a file whose hash is
 * wrong. Tensor decoding, non-maximum suppression, letterbox mapping and the image codec's input
 * buffer are checked with hand-made numbers. The model catalogue entries are built from the files
 * under stubs/models, with real sizes and SHA-256 digests.
 */
package com.zallavan.detect.offline

import android.graphics.Bitmap
import android.graphics.Color
import com.zallavan.detect.app
import com.zallavan.detect.data.api.ModelApi
import com.zallavan.detect.data.api.RemoteModel
import com.zallavan.detect.data.local.AndroidModelInputCodec
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.ScoredBox
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.TensorLayout
import com.zallavan.detect.detection.YoloOutput
import com.zallavan.detect.detection.decodeYoloBoxes
import com.zallavan.detect.detection.letterboxFit
import com.zallavan.detect.detection.nonMaximumSuppression
import com.zallavan.detect.detection.normalizeBoxChannels
import com.zallavan.detect.models.Fetched
import com.zallavan.detect.models.ModelDownloader
import com.zallavan.detect.models.ModelSpace
import com.zallavan.detect.models.ModelStore
import com.zallavan.detect.models.OfflineModels
import com.zallavan.detect.models.OfflineOffer
import com.zallavan.detect.models.spaceFor
import com.zallavan.detect.standInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineRulesTest {
    private val stubs = File("stubs/models")
    /**
     * Builds a catalogue entry from a stub file. Passing sha replaces the real digest, so a test
     * can offer a file whose hash check must fail.
     */
    private fun model(shape: String, sha: String? = null): RemoteModel {
        val bytes = File(stubs, "$shape.onnx").readBytes()
        // Formats each digest byte as two lowercase hex digits, giving 64 characters for SHA-256.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return RemoteModel(shape, "$shape.onnx", bytes.size.toLong(), sha ?: hash)
    }
    /**
     * A getter, so the stub files are read again each time both is used.
     */
    private val both get() = listOf(model("circle"), model("square"))

    @Test fun theCatalogueMustHoldExactlyTheKnownShapes() = runBlocking {
        var catalogue = listOf(model("circle"))
        val selected = ArrayList<ProcessingMode>()
        // The catalogue lambda reads the var above, so the test can change it between calls. Free
        // space is 1 GiB (1 shl 30 = 1,073,741,824 bytes), selected modes are recorded, and the
        // last callback fails the test if it is ever invoked.
        val offline = OfflineModels(ModelStore(File(app.filesDir, "m")), { catalogue }, { 1L shl 30 }, { selected += it }, { _, _ -> error("not offered") })
        offline.wants(ProcessingMode.OFFLINE)
        // A catalogue without square is not offered and is treated as unreachable.
        assertEquals(OfflineOffer.Unreachable, offline.offer.value)
        // Accepting while the offer is Unreachable must not throw.
        offline.accept()
        // An extra shape is rejected as well: the catalogue must hold exactly the known shapes.
        catalogue = both + model("circle").copy(shape = "hexagon")
        offline.wants(ProcessingMode.OFFLINE)
        assertEquals(OfflineOffer.Unreachable, offline.offer.value)
        // A saved offline mode without models falls back to online and offers again.
        catalogue = both
        // The models are not on disk, so a saved offline mode switches back to online.
        offline.reconcile(ProcessingMode.OFFLINE)
        assertEquals(listOf(ProcessingMode.ONLINE), selected)
        // The new offer's size is the sum of both model sizes.
        assertEquals(both.sumOf { it.size }, (offline.offer.value as OfflineOffer.Ready).size)

        // A fetch callback that reports success without writing anything; the fetches below must
        // fail because of the catalogue.
        val downloader = ModelDownloader(ModelStore(File(app.filesDir, "m")), { 1L shl 30 }) { _, _, _ -> true }
        assertEquals(Fetched.Failed, downloader.fetch(listOf(model("circle"))) {})
        assertEquals(Fetched.Failed, downloader.fetch(catalogue + model("circle").copy(shape = "hexagon")) {})
    }

    @Test fun spaceCountsWhatIsMissingPlusTenPercent() = runBlocking {
        val a = RemoteModel("circle", "c", 1000, "")
        val b = RemoteModel("square", "s", 2000, "")
        // 400 bytes of a are resumable; a partial of b longer than b counts as nothing.
        val onDisk = mapOf("circle" to 400L, "square" to 2500L)
        // Missing bytes are 1000 − 400 = 600 for a and all 2000 for b, whose partial is too long.
        // That gives 2600, plus ten percent is 2860, which is one byte more than the 2859 free.
        assertEquals(ModelSpace(2860, 2859), spaceFor(listOf(a, b), { onDisk.getValue(it.shape) }, 2859))
        // With every file complete nothing is needed, even with 0 bytes free.
        assertEquals(0L, spaceFor(listOf(a, b), { it.size }, 0).needed)
        val store = ModelStore(File(app.filesDir, "m"))
        // Only 10 bytes free, and the fetch callback throws, so the check must run before any
        // download.
        val noRoom = ModelDownloader(store, { 10 }) { _, _, _ -> error("no room to fetch") }.fetch(both) {}
        // The store holds nothing yet, so the space needed is the full size × 1.1, truncated to a
        // Long.
        assertEquals(Fetched.NoSpace(ModelSpace((both.sumOf { it.size } * 1.1).toLong(), 10)), noRoom)
    }

    @Test fun aPartialDownloadResumesAndABadHashIsThrownAway() = standInServer().use { server ->
        runBlocking {
            val dir = File(app.filesDir, "models")
            val store = ModelStore(dir)
            // A real download through ModelApi against the server's URL, with free space taken
            // from the store.
            val downloader = ModelDownloader(store, store::usableSpace, ModelApi(app.container.httpClient) { server.url }::download)
            val square = File(stubs, "square.onnx").readBytes()

            // A wrong digest for square: nothing is remembered and its partial is dropped.
            assertEquals(Fetched.Failed, downloader.fetch(listOf(model("circle"), model("square", sha = "ab".repeat(32)))) {})
            assertFalse(store.ready())
            // The rejected file's partial is deleted, so it is not resumed next time.
            assertFalse(store.partial(Shape.SQUARE).exists())

            // Resume: 1000 bytes of square are already here; progress counts the whole set.
            store.partial(Shape.SQUARE).writeBytes(square.copyOf(1000))
            val progress = ArrayList<Float>()
            assertEquals(Fetched.Done, downloader.fetch(both, progress::add))
            // Progress covers the whole set and counts the resumed bytes. For example, if circle
            // were 3000 bytes and square 5000, the value after circle would be (3000 + 1000) /
            // 8000 = 0.5.
            assertTrue(progress.contains((both[0].size + 1000f) / both.sumOf { it.size }))
            assertArrayEquals(square, store.weights(Shape.SQUARE).readBytes())
            assertTrue(store.ready())
            // After success only the two weights and the manifest remain, with no partial files.
            assertEquals(setOf("circle.onnx", "square.onnx", "manifest.json"), dir.list()!!.toSet())
        }
    }

    @Test fun yoloOutputDecodesNormalisesAndSuppresses() {
        // Two anchors in pixels of a 100 input: centre, size, score.
        val tensor = floatArrayOf(50f, 20f, 50f, 20f, 20f, 10f, 10f, 10f, 0.9f, 0.05f)
        // Divides the four box channels by the input size of 100 and leaves the scores as they
        // are.
        normalizeBoxChannels(tensor, anchors = 2, size = 100)
        assertArrayEquals(floatArrayOf(0.5f, 0.2f, 0.5f, 0.2f, 0.2f, 0.1f, 0.1f, 0.1f, 0.9f, 0.05f), tensor, 1e-6f)
        // Normalising twice would squeeze every box into the corner: refused.
        assertThrows(IllegalArgumentException::class.java) { normalizeBoxChannels(tensor, 2, 100) }
        // The second anchor's score equals the minimum and is dropped.
        assertEquals(listOf(ScoredBox(40f, 45f, 60f, 55f, 0.9f)), decodeYoloBoxes(YoloOutput(tensor, 2), size = 100, minConf = 0.05f))

        val high = ScoredBox(0f, 0f, 10f, 10f, 0.9f)
        // Intersection 9×10 = 90 over union 100 + 100 − 90 = 110.
        val overlapping = ScoredBox(1f, 0f, 11f, 10f, 0.8f) // IoU 0.82
        val half = ScoredBox(0f, 0f, 10f, 5f, 0.7f) // IoU exactly 0.5: kept
        val apart = ScoredBox(20f, 20f, 30f, 30f, 0.6f)
        // The input is unsorted; the survivors come back highest score first, and a box is removed
        // only when its IoU is above 0.5.
        assertEquals(listOf(high, half, apart), nonMaximumSuppression(listOf(apart, overlapping, half, high), 0.5f))
    }

    @Test fun letterboxMapsModelPixelsBackToThePhoto() {
        // 1920×1080 into 640: scale 1/3, bands of 140 above and below.
        val fit = letterboxFit(1920, 1080, 640)
        // The width fills 640 (scale 1/3 gives 640×360), so padX is 0 and padY is (640 − 360) / 2
        // = 140.
        assertEquals(0 to 140, fit.padX to fit.padY)
        assertEquals(
            DetectionBox("round", 0.8f, 0.25f, 0f, 0.5f, 0.5f),
            fit.toDetectionBox(ScoredBox(160f, 100f, 480f, 320f, 0.8f), "round"), // top runs into the band: cropped
        )

        // The codec draws the photo into the square with grey bands and reports the same fit.
        val photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // 64×32 into a 32 square scales by 0.5 to 32×16, leaving 8-pixel bands above and below.
        val prepared = AndroidModelInputCodec().letterbox(bytes, 32, TensorLayout.NCHW)!!
        assertEquals(8, prepared.fit.padY)
        // Index 0 is the red plane at row 0 and column 0, inside the top band.
        assertEquals(114 / 255f, prepared.buffer.get(0), 1e-6f) // red, top band
        // Row 16, column 16 of the red plane is inside the photo, which is white.
        assertEquals(1f, prepared.buffer.get(16 * 32 + 16), 1e-6f) // red, centre
        // Offset 2·32·32 starts the blue plane; row 31, column 0 lies in the bottom band.
        assertEquals(114 / 255f, prepared.buffer.get(2 * 32 * 32 + 31 * 32), 1e-6f) // blue, bottom band
    }
}
