package com.zallavan.detect.detection

import kotlin.math.max
import kotlin.math.roundToInt

/** Longest-edge cap for images handed to the model. */
const val MAX_CAPTURE_DIMENSION = 2560

/**
 * The [ImageSize] that fits [width]×[height] inside [maxSize] on its LONGER edge, preserving
 * aspect; a source already within the cap is returned unchanged. Never scales up.
 */
fun fitWithinMax(
    width: Int,
    height: Int,
    maxSize: Int = MAX_CAPTURE_DIMENSION,
): ImageSize {
    val longer = max(width, height)
    if (longer <= maxSize || longer == 0) return ImageSize(width, height)
    // A 4000×3000 photo scales by 0.64 to 2560×1920.
    val scale = maxSize.toDouble() / longer
    return ImageSize(
        width = (width * scale).roundToInt().coerceAtLeast(1),
        height = (height * scale).roundToInt().coerceAtLeast(1),
    )
}

/**
 * The largest power-of-two decode sample that still leaves [source] at or above [target] on each
 * axis, as `BitmapFactory.Options.inSampleSize` expects; 1 when [target] is empty.
 */
fun sampleSizeFor(
    source: ImageSize,
    target: ImageSize,
): Int {
    // An empty target means no downsampling, and the loop below only compares against positive
    // sizes.
    if (target.width <= 0 || target.height <= 0) return 1
    var sample = 1
    // For 4000×3000 toward 1000×700, sample doubles to 2 then 4 (1000×750); 8 would leave 500 px
    // wide, so it stops at 4.
    while (source.width / (sample * 2) >= target.width &&
        source.height / (sample * 2) >= target.height
    ) {
        sample *= 2
    }
    return sample
}
