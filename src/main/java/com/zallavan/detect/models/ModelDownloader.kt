package com.zallavan.detect.models

import com.zallavan.detect.data.api.RemoteModel
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.diagnostics.FaultKind
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Pulls the advertised weight files to disk and confirms what arrived.
 *
 * A transfer is the caller's `download`, streaming bytes for a shape from a
 * given offset. A file lands only once the size matches and its SHA-256 hashes
 * to the digest the manifest gave. A model already on disk and already proven
 * is not fetched again.
 *
 * Progress is reported as a fraction of the bytes across the entire set,
 * resuming included.
 */
class ModelDownloader(
    private val store: ModelStore,
    private val free: () -> Long,
    private val download: suspend (shape: String, offset: Long, receive: suspend (ByteArray) -> Unit) -> Boolean,
) {
    suspend fun fetch(models: List<RemoteModel>, onProgress: (Float) -> Unit): Fetched {
        // Shapes compare as a set: every known shape must appear and nothing else; repeated shapes
        // collapse.
        if (models.map(RemoteModel::shape).toSet() != REQUIRED) return Fetched.Failed

        // Bytes already on disk are subtracted, so a resumed set needs less room.
        val space = spaceFor(models, ::had, free())
        if (!space.enough) return Fetched.NoSpace(space)

        val total = models.sumOf(RemoteModel::size)
        var before = 0L
        val landed = models.map { model ->
            val shape = Shape.fromWire(model.shape)
            // One failed model ends the whole fetch, and nothing gets remembered.
            val file = fetchOne(shape, model, before, total, onProgress)
                ?: return Fetched.Failed
            // Full sizes of earlier models; with sizes 30 and 70, the second model starts at 0.3.
            before += model.size
            onProgress(fraction(before, total))

            StoredModel(model.shape, file.length(), file.lastModified())
        }
        // Recorded only after every model has landed.
        store.remember(landed)

        return Fetched.Done
    }

    /** The bytes that already count on disk: a whole model, or the resumable prefix of one. */
    fun had(model: RemoteModel): Long {
        val shape = Shape.fromWire(model.shape)
        val whole = store.weights(shape)
        // A whole file counts by size alone; its hash is checked later in fetchOne.
        if (whole.isFile && whole.length() == model.size) return model.size
        return store.partial(shape).length()
    }

    private suspend fun fetchOne(
        shape: Shape,
        model: RemoteModel,
        before: Long,
        total: Long,
        onProgress: (Float) -> Unit,
    ): File? {
        val weights = store.weights(shape)
        if (weights.isFile && weights.length() == model.size && sha256(weights) == model.sha256) {
            return weights
        }

        val part = store.partial(shape)
        try {
            // A partial longer than the model cannot be a prefix of it.
            if (part.length() > model.size) part.delete()

            var inHand = part.length()
            onProgress(fraction(before + inHand, total))

            // Resumes at the partial's length, and each chunk is on disk before progress moves.
            val reached = download(model.shape, inHand) { bytes ->
                part.appendBytes(bytes)
                inHand += bytes.size
                onProgress(fraction(before + inHand, total))
            }

            // A transfer that stopped short keeps its partial, so the next attempt resumes from
            // it.
            if (!reached || part.length() != model.size) return null
            if (sha256(part) != model.sha256) {
                part.delete()
                Diagnostics.fault(FaultKind.MODEL, "сумма весов ${model.shape} не сошлась")
                return null
            }

            // Only a fully verified file may occupy the destination name.
            weights.delete()
            return if (part.renameTo(weights)) weights else null
        } catch (e: IOException) {
            Diagnostics.fault(FaultKind.MODEL, "не удалось записать веса ${model.shape}")
            return null
        }
    }

    fun fraction(got: Long, total: Long): Float {
        if (total <= 0) return 0f
        // Clamped so progress stays in 0..1 even if the counted bytes pass the total.
        return (got.toFloat() / total).coerceIn(0f, 1f)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two characters per byte, compared as plain text with the manifest digest.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    private companion object {
        val REQUIRED = Shape.entries.map(Shape::wire).toSet()
    }
}
