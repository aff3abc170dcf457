package com.zallavan.detect.detection

internal const val MODEL_ASSET_DIR = "models"
private val MODEL_EXTENSIONS = listOf(".onnx", ".tflite")

/**
 * The class name a shape maps to. Each shape's model asset name starts with
 * `${category}_` and ends with one of the model extensions.
 */
internal val Shape.detectedClass: String
    get() = when (this) {
        Shape.CIRCLE -> "round"
        Shape.SQUARE -> "square"
    }

/**
 * The bundled asset filename for [shape] out of [available], or null when none ships.
 *
 * Tries ONNX before TFLite; within one extension the lexicographically smallest matching
 * name wins.
 */
internal fun modelAssetFor(shape: Shape, available: List<String>): String? {
    // Extension order sets precedence: any ONNX match returns before a TFLite name is looked at,
    // even one that sorts earlier.
    for (ext in MODEL_EXTENSIONS) {
        val prefix = shape.detectedClass + "_"
        // minOrNull makes the pick independent of the order of available; an empty list or no
        // match gives null.
        val match = available.filter { it.endsWith(ext) && it.startsWith(prefix) }.minOrNull()
        if (match != null) return match
    }
    return null
}
