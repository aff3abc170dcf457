package com.zallavan.detect.detection

// Channel-major raw output: four box channels, then one score channel, each `anchors` long.
internal class YoloOutput(
  private val values: FloatArray,
  val anchors: Int,
) {
  init {
    // Exactly five channels per anchor; zero or negative anchors are rejected.
    require(anchors > 0 && values.size == anchors * YOLO_CHANNELS) {
      "expected ${anchors * YOLO_CHANNELS} values for $anchors anchors, got ${values.size}"
    }
  }

  fun score(anchor: Int): Float {
    if (anchor !in 0 until anchors) throw IndexOutOfBoundsException("anchor $anchor of $anchors")
    // The score channel starts after the four box channels, at anchors * 4.
    return values[anchors * YOLO_BOX_CHANNELS + anchor]
  }

  fun coord(
    channel: Int,
    anchor: Int,
  ): Float {
    if (channel !in 0 until YOLO_BOX_CHANNELS) throw IndexOutOfBoundsException("box channel $channel of $YOLO_BOX_CHANNELS")
    if (anchor !in 0 until anchors) throw IndexOutOfBoundsException("anchor $anchor of $anchors")
    // With 8400 anchors, channel 2 of anchor 10 is at 2 * 8400 + 10 = 16810.
    return values[channel * anchors + anchor]
  }
}

/** Кандидаты с оценкой не выше этой отбрасываются. */
internal const val MIN_MODEL_CONF = 0.05f

/** Четыре канала бокса на anchor: центр x, центр y, ширина, высота. */
internal const val YOLO_BOX_CHANNELS = 4

/** Пять каналов выхода на anchor: четыре координаты бокса и одна оценка. */
internal const val YOLO_CHANNELS = YOLO_BOX_CHANNELS + 1

/**
 * Пик каналов боксов, выше которого они считаются пикселями. Не выше — каналы уже нормализованы,
 * и повторное деление ужало бы каждый бокс в угол.
 */
private const val ALREADY_NORMALISED_CEILING = 2f

/**
 * Поделить координаты боксов на [size].
 *
 * Бросает, если каналы боксов выглядят уже нормализованными.
 */
internal fun normalizeBoxChannels(tensor: FloatArray, anchors: Int, size: Int) {
    require(anchors > 0) { "anchors must be positive, got $anchors" }
    require(size > 0) { "input size must be positive, got $size" }
    // Only the first anchors × 4 values, the box channels, are checked and divided. The score
    // channel after them is left as is.
    val boxValues = anchors * YOLO_BOX_CHANNELS
    require(tensor.size >= boxValues) {
        "expected at least $boxValues box values for $anchors anchors, got ${tensor.size}"
    }

    var peak = 0f
    for (v in 0 until boxValues) if (tensor[v] > peak) peak = tensor[v]
    // A pixel export for a 640 input peaks near 640 and passes, while a normalised one peaks near
    // 1 and throws. All-zero or all-negative boxes also throw, since peak starts at 0.
    require(peak > ALREADY_NORMALISED_CEILING) {
        "box channels peak at $peak for a $size input — this export already normalises, and " +
            "dividing again would collapse every box into the corner"
    }

    for (v in 0 until boxValues) tensor[v] /= size
}

/**
 * Собрать кандидаты из [output] в пиксели [size].
 *
 * Бокс приходит как центр и размеры; экран рисует по углам.
 */
internal fun decodeYoloBoxes(
    output: YoloOutput,
    size: Int,
    minConf: Float = MIN_MODEL_CONF,
): List<ScoredBox> = buildList {
    for (anchor in 0 until output.anchors) {
        val score = output.score(anchor)
        // The check is strict, so a score exactly equal to minConf is dropped.
        if (score <= minConf) continue

        val cx = output.coord(0, anchor) * size
        val cy = output.coord(1, anchor) * size
        // At size 640, cx 0.5 and width 0.2 give cx 320 and hw 64, so left is 256 and right is
        // 384.
        val hw = output.coord(2, anchor) * size / 2f
        val hh = output.coord(3, anchor) * size / 2f

        add(ScoredBox(left = cx - hw, top = cy - hh, right = cx + hw, bottom = cy + hh, score = score))
    }
}
