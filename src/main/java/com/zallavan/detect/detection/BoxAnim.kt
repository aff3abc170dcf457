package com.zallavan.detect.detection

import kotlin.math.min
import kotlin.math.roundToInt

/** Milliseconds each box takes to fade in once its delay has passed. */
const val BOX_ANIM_MS = 150

/** Upper bound on the wave's total duration: the last box has faded in by then. */
const val BOX_ANIM_TOTAL_MS = 500

private const val BASE_STAGGER_MS = 30f

/**
 * When a given box appears: the index-th box starts `index × stagger` ms in. The stagger is
 * shortened for large sets so the last box still finishes fading in within [BOX_ANIM_TOTAL_MS].
 */
fun boxDelayMs(
    index: Int,
    total: Int,
): Int {
    // One box starts at once; this also keeps total - 1 from being zero below.
    if (total <= 1) return 0
    // With 21 boxes, 350 / 20 = 17.5 ms beats 30 ms, so box 20 starts at 350 and finishes at 500.
    val stagger = min(BASE_STAGGER_MS, (BOX_ANIM_TOTAL_MS - BOX_ANIM_MS).toFloat() / (total - 1))
    return (index * stagger).roundToInt()
}

/** How opaque a box is [elapsedMs] into the wave, in [0, 1]. A linear fade. */
fun boxAlphaAt(
    elapsedMs: Float,
    index: Int,
    total: Int,
): Float = ((elapsedMs - boxDelayMs(index, total)) / BOX_ANIM_MS).coerceIn(0f, 1f)
