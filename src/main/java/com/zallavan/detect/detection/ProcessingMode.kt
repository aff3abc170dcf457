/*
 * Names where detection runs and converts it to and from wire strings.
 */
package com.zallavan.detect.detection

// Where detection runs.
enum class ProcessingMode(val wire: String) {
  ONLINE("online"),

  OFFLINE("offline");

  fun opposite(): ProcessingMode = if (this == ONLINE) OFFLINE else ONLINE

  companion object {
    val DEFAULT = ONLINE

    /**
     * Unknown or null input yields ONLINE rather than throwing.
     */
    fun fromWire(value: String?): ProcessingMode = entries.firstOrNull { it.wire == value } ?: DEFAULT
  }
}
