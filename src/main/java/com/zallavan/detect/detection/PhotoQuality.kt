/*
 * Turns a photo's detections and luma measures into coaching advice: photoQuality filters boxes by
 * confidence and suppresses nested ones, then measures the survivors' spread, grid coverage, edge
 * clipping and mean confidence beside the supplied brightness, contrast and sharpness. advice
 * checks these against the thresholds in a fixed priority order, and logLine formats them with the
 * chosen advice. Box coordinates are image fractions, 0..1.
 */
package com.zallavan.detect.detection

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Quality measures read from a still photo. */
data class PhotoQuality(
    val extent: Float,
    val coverage: Float,
    val clipped: Float,
    val meanConf: Float,
    val brightness: Float,
    val contrast: Float,
    val sharpness: Float,
    val boxCount: Int,
)

// Per-photo quality measures and coaching advice.
private const val COVERAGE_GRID = 64
/**
 * A box edge within this fraction of an image border counts as clipped, e.g. x = 0.004 or x + w =
 * 0.996.
 */
private const val EDGE_EPS = 0.005f
private const val SHARPNESS_MIN_FRACTION = 0.25f

const val BRIGHT_MIN = 0.85f
const val DARK_MAX = 0.20f
const val SHARPNESS_MIN = 120f
const val EXTENT_MIN = 0.25f
const val CONTRAST_MIN = 0.10f
const val MEAN_CONF_MIN = 0.45f

// Area of the bounding box spanning all boxes (0..1 of the image).
fun boxExtent(boxes: List<DetectionBox>): Float {
  if (boxes.isEmpty()) return 0f
  var minX = Float.MAX_VALUE
  var minY = Float.MAX_VALUE
  var maxX = -Float.MAX_VALUE
  var maxY = -Float.MAX_VALUE
  for (b in boxes) {
    minX = min(minX, b.x)
    minY = min(minY, b.y)
    maxX = max(maxX, b.x + b.w)
    maxY = max(maxY, b.y + b.h)
  }
  return max(0f, maxX - minX) * max(0f, maxY - minY)
}

// Share of a COVERAGE_GRID x COVERAGE_GRID grid touched by any box.
fun boxesCoverage(boxes: List<DetectionBox>): Float {
  if (boxes.isEmpty()) return 0f
  val cells = BooleanArray(COVERAGE_GRID * COVERAGE_GRID)
  for (b in boxes) {
    val x0 = floor(b.x * COVERAGE_GRID).toInt().coerceAtLeast(0)
    val y0 = floor(b.y * COVERAGE_GRID).toInt().coerceAtLeast(0)
    // Floor on the start and ceil on the end mark every cell a box even partly touches; e.g. x
    // 0.10..0.20 gives 6.4 to 6 and 12.8 to 13, so columns 6 until 13.
    val x1 = ceil((b.x + b.w) * COVERAGE_GRID).toInt().coerceAtMost(COVERAGE_GRID)
    val y1 = ceil((b.y + b.h) * COVERAGE_GRID).toInt().coerceAtMost(COVERAGE_GRID)
    for (y in y0 until y1) for (x in x0 until x1) cells[y * COVERAGE_GRID + x] = true
  }
  var covered = 0
  for (c in cells) if (c) covered++
  return covered / cells.size.toFloat()
}

/**
 * Fraction of visible boxes touching any image border within EDGE_EPS; 0 when there are none.
 */
private fun clippedShare(boxes: List<DetectionBox>): Float {
  if (boxes.isEmpty()) return 0f
  return boxes.count { b ->
    b.x <= EDGE_EPS || b.y <= EDGE_EPS || b.x + b.w >= 1 - EDGE_EPS || b.y + b.h >= 1 - EDGE_EPS
  }.toFloat() / boxes.size
}

// Focus patch in pixels around the union of the boxes. A union smaller than
// SHARPNESS_MIN_FRACTION of the image is first scaled up around its center to that area.
fun sharpnessRegion(boxes: List<DetectionBox>, width: Int, height: Int): LumaRect {
  if (boxes.isEmpty()) return LumaRect(0, 0, width, height)
  var minX = Float.MAX_VALUE
  var minY = Float.MAX_VALUE
  var maxX = -Float.MAX_VALUE
  var maxY = -Float.MAX_VALUE
  for (b in boxes) {
    minX = min(minX, b.x)
    minY = min(minY, b.y)
    maxX = max(maxX, b.x + b.w)
    maxY = max(maxY, b.y + b.h)
  }
  var bw = max(0f, maxX - minX)
  var bh = max(0f, maxY - minY)
  val area = bw * bh
  val floor = SHARPNESS_MIN_FRACTION
  if (area < floor) {
    if (area > 0f) {
      // Scaling both sides by sqrt(floor / area) lifts the area to exactly the floor and keeps the
      // aspect ratio: a 0.2 x 0.2 union (area 0.04) gets s = 2.5 and becomes 0.5 x 0.5, area 0.25.
      val s = sqrt((floor / area).toDouble()).toFloat()
      bw *= s
      bh *= s
    } else {
      // A zero-area union has no aspect ratio to keep, so a square of area SHARPNESS_MIN_FRACTION,
      // 0.5 x 0.5, is used.
      bw = sqrt(floor.toDouble()).toFloat()
      bh = bw
    }
  }
  val cx = (minX + maxX) / 2f
  val cy = (minY + maxY) / 2f
  val rx = bw / 2f
  val ry = bh / 2f
  // Edges are clamped to the image before scaling to pixels, so a patch near a border shrinks
  // rather than shifting inward.
  return LumaRect(
    (((cx - rx).coerceAtLeast(0f)) * width).roundToInt(),
    (((cy - ry).coerceAtLeast(0f)) * height).roundToInt(),
    (((cx + rx).coerceAtMost(1f)) * width).roundToInt(),
    (((cy + ry).coerceAtMost(1f)) * height).roundToInt(),
  )
}

// Boxes at or above the suggested confidence, nested ones suppressed; photoQuality measures this set.
fun List<DetectionBox>.visibleBoxes(suggestedConf: Float): List<DetectionBox> =
  suppressNested(filter { it.conf >= suggestedConf })

fun List<DetectionBox>.photoQuality(
  suggestedConf: Float,
  brightness: Float,
  contrast: Float,
  sharpness: Float,
): PhotoQuality {
  // Every measure below, including boxCount and meanConf, comes from this filtered set, not the
  // raw list.
  val visible = visibleBoxes(suggestedConf)
  return PhotoQuality(
    extent = boxExtent(visible),
    coverage = boxesCoverage(visible),
    clipped = clippedShare(visible),
    meanConf = if (visible.isEmpty()) 0f else visible.map { it.conf }.average().toFloat(),
    brightness = brightness,
    contrast = contrast,
    sharpness = sharpness,
    boxCount = visible.size,
  )
}

// First match wins.
fun advice(q: PhotoQuality): Advice? =
  when {
    q.brightness < DARK_MAX -> Advice.TOO_DARK
    q.brightness > BRIGHT_MIN -> Advice.TOO_BRIGHT
    q.sharpness < SHARPNESS_MIN -> Advice.BLURRY
    // Distance is only judged when at least one box is visible, since extent is 0 with none.
    q.boxCount >= 1 && q.extent < EXTENT_MIN -> Advice.TOO_FAR
    q.contrast < CONTRAST_MIN -> Advice.LOW_CONTRAST
    q.boxCount >= 3 && q.meanConf < MEAN_CONF_MIN -> Advice.LOW_CONFIDENCE
    else -> null
  }

fun PhotoQuality.logLine(): String =
  "PhotoQuality ext=%.2f cov=%.2f clip=%.2f conf=%.2f lum=%.2f con=%.2f sharp=%.0f n=%d -> %s"
    .format(
      extent,
      coverage,
      clipped,
      meanConf,
      brightness,
      contrast,
      sharpness,
      boxCount,
      advice(this)?.name ?: "NONE",
    )
