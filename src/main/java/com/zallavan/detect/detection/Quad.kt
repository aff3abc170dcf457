package com.zallavan.detect.detection

// Every quad lives in 0..100 percent of the preview.
const val QUAD_HANDLE_HIT = 5.5f // grab radius, percent
const val QUAD_HANDLE_DOT = 2.6f // drawn dot radius — smaller than the grab radius

// Default quad, in percent of the preview.
val DEFAULT_QUAD = listOf(QuadPoint(12f, 10f), QuadPoint(88f, 10f), QuadPoint(88f, 90f), QuadPoint(12f, 90f))

// Ray-cast point-in-polygon over percent coordinates.
fun pointInQuad(
  px: Float,
  py: Float,
  quad: List<QuadPoint>,
): Boolean {
  // Works for any polygon; an empty list gives false.
  var inside = false
  var j = quad.lastIndex
  for (i in quad.indices) {
    val xi = quad[i].x
    val yi = quad[i].y
    val xj = quad[j].x
    val yj = quad[j].y
    // The half-open y test skips horizontal edges, so yj - yi is never zero in the division, and a
    // vertex on the ray counts once.
    if (((yi > py) != (yj > py)) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) inside = !inside
    j = i
  }
  return inside
}

// Membership by box CENTER, scaled to percent space.
fun List<DetectionBox>.insideQuad(quad: List<QuadPoint>): List<DetectionBox> =
  filter { b -> pointInQuad((b.x + b.w / 2) * 100f, (b.y + b.h / 2) * 100f, quad) }

/**
 * Each axis is clamped separately into 0..100.
 */
fun clampQuadPoint(
  x: Float,
  y: Float,
): QuadPoint = QuadPoint(x.coerceIn(0f, 100f), y.coerceIn(0f, 100f))

/**
 * Returns a new list; an index outside the list leaves every point unchanged.
 */
fun List<QuadPoint>.moveCorner(
  index: Int,
  to: QuadPoint,
): List<QuadPoint> = mapIndexed { i, p -> if (i == index) to else p }

// Hit radius for dragging corners, shrunk by zoom (zoom below 1 counts as 1).
fun quadHandleRadius(
  radiusPercent: Float,
  zoom: Float,
): Float = radiusPercent / zoom.coerceAtLeast(1f)

// A drag delta in preview pixels → the 0..100 percent space; 0 for a non-positive content size.
fun dragToQuadPercent(
  deltaPx: Float,
  contentSizePx: Float,
): Float = if (contentSizePx <= 0f) 0f else deltaPx / contentSizePx * 100f
