package com.zallavan.detect.detection

import kotlin.math.roundToInt

// The auto-detect slider's grid: CONF_STEP steps over CONF_MIN..CONF_MAX, the same 0.05
// quantization the suggestion uses.
const val CONF_STEP = 0.05f
const val CONF_MIN = 0.05f
const val CONF_MAX = 0.95f

/**
 * (0.95 - 0.05) / 0.05 = 18 intervals, so 17 stops between the ends and 19 values in all.
 */
val CONF_SLIDER_STEPS = ((CONF_MAX - CONF_MIN) / CONF_STEP).roundToInt() - 1

// Quantize to the 0.05 grid and bound to CONF_MIN..CONF_MAX.
internal fun snapConf(value: Float): Float {
  val steps = (CONF_STEP * 100f).roundToInt()
  // 0.47 gives 47 / 5 = 9.4, rounded to 9, so 45 and then 0.45.
  val snapped = ((value * 100f).roundToInt().toFloat() / steps).roundToInt() * steps / 100f
  return snapped.coerceIn(CONF_MIN, CONF_MAX)
}
