/*
 * Removes overlapping detections greedily: boxes are visited from highest to lowest score, each
 * box not yet suppressed is kept, and every later box whose intersection-over-union with it
 * exceeds the threshold is marked suppressed and is neither kept nor compared again.
 */
package com.zallavan.detect.detection

import kotlin.math.max
import kotlin.math.min

/** Default IoU threshold for [nonMaximumSuppression]. */
const val NMS_IOU = 0.5f
/** IoU threshold for server-side merging. */
const val SERVER_NMS_IOU = 0.7f

fun nonMaximumSuppression(boxes: List<ScoredBox>, iouThreshold: Float = NMS_IOU): List<ScoredBox> {
    if (boxes.isEmpty()) return emptyList()
    val sorted = boxes.sortedByDescending { it.score }
    val suppressed = BooleanArray(sorted.size)
    val kept = ArrayList<ScoredBox>(sorted.size)

    for (i in sorted.indices) {
        if (suppressed[i]) continue
        val keeper = sorted[i]
        kept.add(keeper)
        for (j in i + 1 until sorted.size) {
            if (suppressed[j]) continue
            // Strictly greater, so two boxes overlapping at exactly the threshold IoU both
            // survive.
            if (intersectionOverUnion(keeper, sorted[j]) > iouThreshold) suppressed[j] = true
        }
    }
    return kept
}

private fun intersectionOverUnion(a: ScoredBox, b: ScoredBox): Float {
    val interLeft = max(a.left, b.left)
    val interTop = max(a.top, b.top)
    val interRight = min(a.right, b.right)
    val interBottom = min(a.bottom, b.bottom)
    val intersection = max(0f, interRight - interLeft) * max(0f, interBottom - interTop)
    val union = area(a) + area(b) - intersection
    // Union can only be zero when both boxes have no area, so that case gives 0 instead of
    // dividing by zero.
    return if (union <= 0f) 0f else intersection / union
}

private fun area(box: ScoredBox): Float =
    max(0f, box.right - box.left) * max(0f, box.bottom - box.top)
