package com.zallavan.detect.detection

internal fun clamp01(value: Float): Float = value.coerceIn(0f, 1f)

/**
 * Builds the inverse mapping for a source frame of [srcWidth]×[srcHeight].
 *
 * A zero/negative dimension would make the mapping meaningless, so it fails loudly here instead.
 */
fun letterboxFit(
    srcWidth: Int,
    srcHeight: Int,
    size: Int,
): LetterboxFit {
    // A zero source side would make xFraction or yFraction divide by zero and return NaN or
    // infinity.
    require(srcWidth > 0 && srcHeight > 0 && size > 0) {
        "letterbox needs a real image and a real target: ${srcWidth}x$srcHeight into $size"
    }
    return LetterboxFit(srcWidth, srcHeight, size)
}
