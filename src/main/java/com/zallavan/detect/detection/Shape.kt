package com.zallavan.detect.detection

// The shape of the stack you're counting.
enum class Shape(val wire: String) {
  CIRCLE("circle"),

  SQUARE("square");

  companion object {
    val DEFAULT = CIRCLE

    /**
     * Null or unknown values fall back to CIRCLE.
     */
    fun fromWire(value: String?): Shape = entries.firstOrNull { it.wire == value } ?: DEFAULT
  }
}
