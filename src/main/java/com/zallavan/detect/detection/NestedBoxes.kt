package com.zallavan.detect.detection

import kotlin.math.max
import kotlin.math.min

const val CONTAINMENT_RATIO = 0.85f

/** [smaller]'s area under [larger], as a fraction of [smaller]'s own area. */
private fun coveredShare(smaller: DetectionBox, larger: DetectionBox): Float {
    // Each overlap extent is clamped at 0, so disjoint boxes give 0, not a product of negatives.
    // Example: a 10x10 box with half its width inside gives ix=5, iy=10, share 0.5.
    val ix = max(0f, min(smaller.x + smaller.w, larger.x + larger.w) - max(smaller.x, larger.x))
    val iy = max(0f, min(smaller.y + smaller.h, larger.y + larger.h) - max(smaller.y, larger.y))
    val smallerArea = smaller.w * smaller.h
    if (smallerArea == 0f) {
        // Zero-width or zero-height boxes contribute no area, so the ratio is undefined; only a
        // box enclosed by [larger] counts as contained.
        val enclosed =
            smaller.x >= larger.x && smaller.x + smaller.w <= larger.x + larger.w &&
                smaller.y >= larger.y && smaller.y + smaller.h <= larger.y + larger.h
        return if (enclosed) 1f else 0f
    }
    return (ix * iy) / smallerArea
}

/**
 * Drops boxes with at least [CONTAINMENT_RATIO] of their area inside some *other*, larger box.
 * Between equal-area boxes covering each other, the lower-confidence one is dropped, and on equal
 * confidence the later one in the list.
 */
fun suppressNested(boxes: List<DetectionBox>): List<DetectionBox> {
    // With fewer than two boxes, nothing can contain another; the same list is returned.
    if (boxes.size < 2) return boxes
    return boxes.filterIndexed { i, smaller ->
        boxes.withIndex().none { (j, larger) ->
            if (j == i || coveredShare(smaller, larger) < CONTAINMENT_RATIO) return@none false
            val smallerArea = smaller.w * smaller.h
            val largerArea = larger.w * larger.h
            when {
                smallerArea < largerArea -> true
                smallerArea > largerArea -> false
                // Equal area: break the tie on confidence, then on list position.
                coveredShare(larger, smaller) < CONTAINMENT_RATIO -> false
                smaller.conf > larger.conf -> false
                smaller.conf != larger.conf -> true
                else -> i >= j
            }
        }
    }
}
