package com.zallavan.detect.detection

import kotlin.math.roundToInt

const val CONF_CLAMP_LO = 0.15f
const val CONF_CLAMP_HI = 0.50f
const val DEFAULT_SLIDER_CONF = 0.25f
/**
 * Fewer finite confidences than this return the fallback.
 */
private const val MIN_BOXES = 5
private const val MIN_SEPARATION = 0.20f

// Widest gap between sorted confidences whose midpoint lies in CONF_CLAMP_LO..CONF_CLAMP_HI;
// accepted if >= 2 boxes sit on each side and the groups are >= MIN_SEPARATION apart, else
// fallback. A valid result snaps to the 0.05 step.
fun suggestConf(
  confs: List<Float>,
  fallback: Float = DEFAULT_SLIDER_CONF,
): Float {
  try {
    // NaN and infinite scores are dropped before the count check.
    val clean = confs.filter { it.isFinite() }
    if (clean.size < MIN_BOXES) return fallback
    val raw = widestGap(clean)
    return finalize(raw, clean, fallback)
  } catch (e: Exception) {
    return fallback
  }
}

private fun widestGap(confs: List<Float>): Float? {
  val sorted = confs.sorted()
  var best = 0f
  var threshold: Float? = null
  for (i in 0 until sorted.size - 1) {
    val mid = (sorted[i] + sorted[i + 1]) / 2f
    val size = sorted[i + 1] - sorted[i]
    // Strict > keeps the lowest of equally wide gaps.
    if (mid in CONF_CLAMP_LO..CONF_CLAMP_HI && size > best) {
      best = size
      threshold = mid
    }
  }
  return threshold
}

// Validate the gap's groups, snap, clamp to CONF_CLAMP_LO..CONF_CLAMP_HI.
// Null threshold (no gap in the window) returns fallback.
private fun finalize(
  raw: Float?,
  confs: List<Float>,
  fallback: Float,
): Float {
  val threshold = raw ?: return fallback
  // A confidence equal to the threshold falls in the lower group.
  val below = confs.filter { it <= threshold }
  val above = confs.filter { it > threshold }
  val grouped = below.size >= 2 && above.size >= 2
  val separated = above.average() - below.average() >= MIN_SEPARATION
  if (!grouped || !separated) return fallback
  val steps = (CONF_STEP * 100f).roundToInt()
  // 0.337 gives 34 / 5 = 6.8, rounded to 7, so 35 and then 0.35.
  val snapped = ((threshold * 100f).roundToInt().toFloat() / steps).roundToInt() * steps / 100f
  return snapped.coerceIn(CONF_CLAMP_LO, CONF_CLAMP_HI)
}
