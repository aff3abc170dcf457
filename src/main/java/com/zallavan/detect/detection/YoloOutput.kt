package com.zallavan.detect.detection

// Channel-major raw output: four box channels, then one score channel, each `anchors` long.
internal class YoloOutput(
  private val values: FloatArray,
  val anchors: Int,
) {
  init {
    // Exactly five channels per anchor; zero or negative anchors are rejected.
    require(anchors > 0 && values.size == anchors * 5) {
      "expected ${anchors * 5} values for $anchors anchors, got ${values.size}"
    }
  }

  fun score(anchor: Int): Float {
    if (anchor !in 0 until anchors) throw IndexOutOfBoundsException("anchor $anchor of $anchors")
    // The score channel starts after the four box channels, at anchors * 4.
    return values[anchors * 4 + anchor]
  }

  fun coord(
    channel: Int,
    anchor: Int,
  ): Float {
    if (channel !in 0 until 4) throw IndexOutOfBoundsException("box channel $channel of 4")
    if (anchor !in 0 until anchors) throw IndexOutOfBoundsException("anchor $anchor of $anchors")
    // With 8400 anchors, channel 2 of anchor 10 is at 2 * 8400 + 10 = 16810.
    return values[channel * anchors + anchor]
  }
}
