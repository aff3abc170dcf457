package com.zallavan.detect.models

import com.zallavan.detect.detection.Shape
import java.io.File
import kotlinx.serialization.json.Json

/** On-device store for the offline model files and their manifest. */
class ModelStore(private val dir: File) {

    /**
     * Null unless every model is ready, not just the one asked for.
     */
    fun file(shape: Shape): File? = if (ready()) weights(shape) else null

    /** Only files matching the remembered manifest in size and modification time count. */
    fun ready(): Boolean {
        val known = remembered().associateBy(StoredModel::shape)
        // A manifest that is unreadable, or lists a shape too many or too few, means not ready.
        if (known.keys != REQUIRED) return false
        return Shape.entries.all {
            val entry = known.getValue(it.wire)
            val file = weights(it)
            // A file changed or truncated after remember() fails the size or time check and blocks
            // every model.
            file.isFile && file.length() == entry.size && file.lastModified() == entry.modifiedAt
        }
    }

    /** Final model file. */
    fun weights(shape: Shape): File = File(dir, fileName(shape))

    /** Download target. */
    fun partial(shape: Shape): File = File(dir, "${fileName(shape)}$PART")

    fun usableSpace(): Long {
        dir.mkdirs()
        return dir.usableSpace
    }

    /** Writes the manifest and removes every file that is neither a model nor the manifest. */
    fun remember(models: List<StoredModel>) {
        dir.mkdirs()
        manifest.writeText(json.encodeToString(models))
        // Sweeping after the manifest is written clears leftover .part downloads and stale files.
        sweep()
    }

    fun forget() {
        // This deletes the manifest too, so ready() is false afterwards.
        dir.listFiles()?.forEach(File::delete)
    }

    private fun remembered(): List<StoredModel> =
        runCatching { json.decodeFromString<List<StoredModel>>(manifest.readText()) }.getOrDefault(emptyList())

    private fun sweep() {
        val kept = Shape.entries.map(::fileName).toSet() + MANIFEST
        dir.listFiles()?.forEach { file -> if (file.name !in kept) file.delete() }
    }

    private val manifest = File(dir, MANIFEST)

    private val json = Json { ignoreUnknownKeys = true }

    private fun fileName(shape: Shape): String = "${shape.wire}$SUFFIX"

    private companion object {
        const val MANIFEST = "manifest.json"
        const val PART = ".part"
        const val SUFFIX = ".onnx"
        val REQUIRED = Shape.entries.map(Shape::wire).toSet()
    }
}
