// Part of the stand-in for the app's server (see StandInServer.kt): stands in for the
// server's trained detector behind POST /detect. It finds objects in the uploaded photo
// itself: luminance, Otsu threshold, the connected bright-or-dark regions that are not the
// background (holes filled, too small ones dropped); a region is one object, or, when its
// distance map has several peaks (touching objects, as in a stack), one object per peak.
// Each box's confidence comes from its contrast against the background around it, how well
// the region fills the shape, and how close its size is to the typical box's.
package com.zallavan.stubs

import java.awt.image.BufferedImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** One found object, normalised 0..1 with a top-left origin (the app's DetectionBox convention). */
internal data class Blob(val x: Float, val y: Float, val w: Float, val h: Float, val conf: Float)

internal object BlobDetector {
    /** The photo is measured at this longest side at most. */
    private const val WORK_SIDE = 512

    /** A region must cover at least this share of the frame (and 6 pixels) to count... */
    private const val MIN_AREA_SHARE = 1.0 / 2500
    /** ...and a single object at most this share: anything larger is background, not an object. */
    private const val MAX_AREA_SHARE = 0.25

    /** A hole filling at least this share of its box, with sides at least this ratio, is round. */
    private const val ROUND_HOLE_FILL = 0.6

    /** A peak less deep than this share of its region's deepest one is not an object of its own. */
    private const val SHALLOW_PEAK = 0.5

    /** Contrast (0..1 of full scale) at which the contrast part of the confidence saturates. */
    private const val FULL_CONTRAST = 0.35

    private class Luma(val width: Int, val height: Int, val values: IntArray)

    fun detect(image: BufferedImage, shape: String): List<Blob> {
        // Smoothed so that sensor and JPEG noise do not speckle the threshold's edges.
        val luma = boxBlur(boxBlur(downscaledLuma(image)))
        val w = luma.width
        val h = luma.height
        val threshold = otsu(luma.values)
        val bright = BooleanArray(w * h) { luma.values[it] > threshold }
        // The objects are the class that the frame's border mostly is not: the background
        // surrounds the stack.
        var borderBright = 0
        var border = 0
        for (x in 0 until w) for (y in intArrayOf(0, h - 1)) { border++; if (bright[y * w + x]) borderBright++ }
        for (y in 0 until h) for (x in intArrayOf(0, w - 1)) { border++; if (bright[y * w + x]) borderBright++ }
        val foregroundBright = borderBright * 2 < border
        val foreground = BooleanArray(w * h) { bright[it] == foregroundBright }
        var backgroundSum = 0.0
        var backgroundCount = 0
        for (p in 0 until w * h) if (!foreground[p]) { backgroundSum += luma.values[p]; backgroundCount++ }
        val backgroundMean = if (backgroundCount == 0) null else backgroundSum / backgroundCount

        // A round hole (background not reaching the frame, e.g. a pipe's bore) belongs to its
        // object; the concave gaps between touching objects (enclosed too, but far from round)
        // stay background.
        for (hole in regions(BooleanArray(w * h) { !foreground[it] }, w, h)) {
            if (hole.x0 == 0 || hole.y0 == 0 || hole.x1 == w - 1 || hole.y1 == h - 1) continue
            val bw = hole.x1 - hole.x0 + 1
            val bh = hole.y1 - hole.y0 + 1
            if (hole.pixels.size >= ROUND_HOLE_FILL * bw * bh && min(bw, bh) >= ROUND_HOLE_FILL * max(bw, bh)) {
                for (p in hole.pixels) foreground[p] = true
            }
        }

        val distance = chamferDistance(foreground, w, h)
        val minArea = max(6, (w * h * MIN_AREA_SHARE).roundToInt())
        val minRadius = max(2.0, max(w, h) / 100.0)
        val expectedFill = if (shape == "square") 1.0 else PI / 4
        val blobs = ArrayList<Blob>()
        for (region in regions(foreground, w, h)) {
            if (region.pixels.size < minArea) continue
            val seeds = seeds(region, distance, w, minRadius)
            if (seeds.size <= 1) {
                // One object: its box is the region's extent.
                if (region.pixels.size > w * h * MAX_AREA_SHARE) continue
                val bw = region.x1 - region.x0 + 1
                val bh = region.y1 - region.y0 + 1
                val fill = region.pixels.size.toDouble() / (bw * bh)
                val fillFit = 1.0 - min(1.0, abs(fill - expectedFill) / expectedFill)
                val aspect = min(bw, bh).toDouble() / max(bw, bh)
                blobs += blob(luma, foreground, backgroundMean, region.x0, region.y0, region.x1, region.y1, fillFit * sqrt(aspect))
            } else {
                // Touching objects: one box per distance peak, as wide as the peak is deep.
                for (seed in seeds) {
                    val r = seed.radius
                    val x0 = max(0, (seed.x + 0.5 - r).roundToInt())
                    val y0 = max(0, (seed.y + 0.5 - r).roundToInt())
                    val x1 = min(w - 1, (seed.x + 0.5 + r).roundToInt() - 1)
                    val y1 = min(h - 1, (seed.y + 0.5 + r).roundToInt() - 1)
                    if (x1 <= x0 || y1 <= y0) continue
                    blobs += blob(luma, foreground, backgroundMean, x0, y0, x1, y1, shapeFit(foreground, w, x0, y0, x1, y1, shape))
                }
            }
        }
        // Objects in one stack are alike in size: a box much smaller than the typical one (a
        // speck, a piece of a ring) is less likely an object.
        // Typical = the side at which half of all box area is reached (big boxes weigh more than specks).
        val sides = blobs.map { sqrt(it.w.toDouble() * w * it.h * h) }.sorted()
        var areaLeft = sides.sumOf { it * it } / 2
        val typical = sides.firstOrNull { side -> areaLeft -= side * side; areaLeft <= 0 } ?: 0.0
        return blobs.map { b ->
            val side = sqrt(b.w.toDouble() * w * b.h * h)
            val sizeFit = if (typical <= 0.0) 1.0 else min(1.0, side / typical).let { it * it }
            b.copy(conf = round3((b.conf * sizeFit).coerceIn(0.01, 0.99)))
        }
    }

    /** A box with its confidence: contrast of the box's object pixels against the background around it, times [fit]. */
    private fun blob(luma: Luma, foreground: BooleanArray, backgroundMean: Double?, x0: Int, y0: Int, x1: Int, y1: Int, fit: Double): Blob {
        val w = luma.width
        val h = luma.height
        var inSum = 0.0
        var inCount = 0
        for (y in y0..y1) for (x in x0..x1) {
            val p = y * w + x
            if (foreground[p]) { inSum += luma.values[p]; inCount++ }
        }
        val margin = max(2, max(x1 - x0, y1 - y0) / 4)
        var outSum = 0.0
        var outCount = 0
        for (y in max(0, y0 - margin)..min(h - 1, y1 + margin)) for (x in max(0, x0 - margin)..min(w - 1, x1 + margin)) {
            val p = y * w + x
            if (!foreground[p]) { outSum += luma.values[p]; outCount++ }
        }
        val around = if (outCount > 0) outSum / outCount else backgroundMean
        val contrast = if (inCount == 0 || around == null) 0.0 else abs(inSum / inCount - around) / 255.0
        val conf = (min(1.0, contrast / FULL_CONTRAST) * fit).coerceIn(0.01, 0.99)
        return Blob(
            x = x0.toFloat() / w,
            y = y0.toFloat() / h,
            w = (x1 - x0 + 1).toFloat() / w,
            h = (y1 - y0 + 1).toFloat() / h,
            conf = round3(conf),
        )
    }

    /** Share of the shape inscribed in the box (disc for circle, the whole box for square) that is object. */
    private fun shapeFit(foreground: BooleanArray, w: Int, x0: Int, y0: Int, x1: Int, y1: Int, shape: String): Double {
        val cx = (x0 + x1) / 2.0
        val cy = (y0 + y1) / 2.0
        val rx = (x1 - x0 + 1) / 2.0
        val ry = (y1 - y0 + 1) / 2.0
        var inside = 0
        var hit = 0
        for (y in y0..y1) for (x in x0..x1) {
            val dx = (x - cx) / rx
            val dy = (y - cy) / ry
            if (shape != "square" && dx * dx + dy * dy > 1.0) continue
            inside++
            if (foreground[y * w + x]) hit++
        }
        return if (inside == 0) 0.0 else hit.toDouble() / inside
    }

    private class Region(val pixels: IntArray, val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /** The 4-connected regions of [mask], each with its pixels and extent. */
    private fun regions(mask: BooleanArray, w: Int, h: Int): List<Region> {
        val seen = BooleanArray(w * h)
        val queue = IntArray(w * h)
        val out = ArrayList<Region>()
        for (seed in 0 until w * h) {
            if (!mask[seed] || seen[seed]) continue
            var head = 0
            var tail = 0
            queue[tail++] = seed
            seen[seed] = true
            var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
            while (head < tail) {
                val p = queue[head++]
                val px = p % w
                val py = p / w
                x0 = min(x0, px); x1 = max(x1, px); y0 = min(y0, py); y1 = max(y1, py)
                for (q in intArrayOf(if (px > 0) p - 1 else -1, if (px < w - 1) p + 1 else -1, if (py > 0) p - w else -1, if (py < h - 1) p + w else -1)) {
                    if (q >= 0 && mask[q] && !seen[q]) { seen[q] = true; queue[tail++] = q }
                }
            }
            out += Region(queue.copyOf(tail), x0, y0, x1, y1)
        }
        return out
    }

    /** Chamfer (3-4) distance of each object pixel to the nearest background pixel, the frame's outside counting as background; in pixels. */
    private fun chamferDistance(foreground: BooleanArray, w: Int, h: Int): FloatArray {
        val big = Int.MAX_VALUE / 2
        val d = IntArray(w * h) { if (foreground[it]) big else 0 }
        fun at(x: Int, y: Int): Int = if (x < 0 || y < 0 || x >= w || y >= h) 0 else d[y * w + x]
        for (y in 0 until h) for (x in 0 until w) {
            val p = y * w + x
            if (d[p] == 0) continue
            d[p] = minOf(d[p], at(x - 1, y) + 3, at(x, y - 1) + 3, min(at(x - 1, y - 1), at(x + 1, y - 1)) + 4)
        }
        for (y in h - 1 downTo 0) for (x in w - 1 downTo 0) {
            val p = y * w + x
            if (d[p] == 0) continue
            d[p] = minOf(d[p], at(x + 1, y) + 3, at(x, y + 1) + 3, min(at(x + 1, y + 1), at(x - 1, y + 1)) + 4)
        }
        return FloatArray(w * h) { d[it] / 3f }
    }

    private class Seed(val x: Int, val y: Int, val radius: Double)

    /**
     * The distance peaks of [region], deepest first; a peak closer to a kept one than that one's
     * radius (or 1.5 times its own) is the same object, and one less than half as deep as the
     * deepest is none. The radius is the peak's depth.
     */
    private fun seeds(region: Region, distance: FloatArray, w: Int, minRadius: Double): List<Seed> {
        val h = distance.size / w
        val candidates = region.pixels.filter { p ->
            val v = distance[p]
            if (v - 0.5 < minRadius) return@filter false
            val px = p % w
            val py = p / w
            for (dy in -1..1) for (dx in -1..1) {
                val x = px + dx
                val y = py + dy
                if ((dx != 0 || dy != 0) && x in 0 until w && y in 0 until h && distance[y * w + x] > v) return@filter false
            }
            true
        }.sortedByDescending { distance[it] }
        val kept = ArrayList<Seed>()
        for (p in candidates) {
            val x = p % w
            val y = p / w
            val r = distance[p] - 0.5
            // Shallow peaks in a region of touching objects are necks and bumps, not objects.
            if (kept.isNotEmpty() && r < SHALLOW_PEAK * kept[0].radius) break
            if (kept.none { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) < max(it.radius, 1.5 * r) }) {
                kept += Seed(x, y, r)
            }
        }
        return kept
    }

    /**
     * A confidence threshold for [confs]: the cut between the two groups that are furthest
     * apart for their sizes (Otsu's criterion over the confidences), snapped to the slider's
     * 0.05 steps and kept within 0.15..0.50. Fewer than four confidences give 0.25.
     */
    fun suggestedConf(confs: List<Float>): Float {
        if (confs.size < 4) return 0.25f
        val sorted = confs.sorted()
        var best = -1.0
        var cut = 0.25
        for (i in 1 until sorted.size) {
            val low = sorted.subList(0, i).average()
            val high = sorted.subList(i, sorted.size).average()
            val share = i.toDouble() / sorted.size
            val between = share * (1 - share) * (high - low) * (high - low)
            if (between > best) {
                best = between
                cut = (sorted[i - 1] + sorted[i]) / 2.0
            }
        }
        val snapped = (cut / 0.05).roundToInt() * 0.05
        return round3(snapped.coerceIn(0.15, 0.50))
    }

    /** Rec. 601 luminance, area-averaged down to at most [WORK_SIDE] on the longer side. */
    private fun downscaledLuma(image: BufferedImage): Luma {
        val sw = image.width
        val sh = image.height
        val scale = min(1.0, WORK_SIDE.toDouble() / max(sw, sh))
        val w = max(1, (sw * scale).roundToInt())
        val h = max(1, (sh * scale).roundToInt())
        val sums = LongArray(w * h)
        val counts = IntArray(w * h)
        val row = IntArray(sw)
        for (y in 0 until sh) {
            image.getRGB(0, y, sw, 1, row, 0, sw)
            val ty = min(h - 1, (y * h) / sh)
            for (x in 0 until sw) {
                val rgb = row[x]
                val l = (299 * ((rgb shr 16) and 0xFF) + 587 * ((rgb shr 8) and 0xFF) + 114 * (rgb and 0xFF)) / 1000
                val t = ty * w + min(w - 1, (x * w) / sw)
                sums[t] += l.toLong()
                counts[t]++
            }
        }
        return Luma(w, h, IntArray(w * h) { if (counts[it] == 0) 0 else (sums[it] / counts[it]).toInt() })
    }

    /** 3 x 3 mean, the frame's edge repeated outwards. */
    private fun boxBlur(luma: Luma): Luma {
        val w = luma.width
        val h = luma.height
        return Luma(w, h, IntArray(w * h) { p ->
            val px = p % w
            val py = p / w
            var sum = 0
            for (dy in -1..1) for (dx in -1..1) {
                sum += luma.values[(py + dy).coerceIn(0, h - 1) * w + (px + dx).coerceIn(0, w - 1)]
            }
            sum / 9
        })
    }

    /** Otsu's threshold over 0..255: values above it are one class, the rest the other. */
    private fun otsu(values: IntArray): Int {
        val hist = IntArray(256)
        for (v in values) hist[v.coerceIn(0, 255)]++
        val total = values.size.toDouble()
        val sumAll = (0..255).sumOf { it.toDouble() * hist[it] }
        var sumLow = 0.0
        var countLow = 0.0
        var best = -1.0
        var threshold = 127
        for (t in 0..254) {
            countLow += hist[t]
            sumLow += t.toDouble() * hist[t]
            val countHigh = total - countLow
            if (countLow == 0.0 || countHigh == 0.0) continue
            val meanLow = sumLow / countLow
            val meanHigh = (sumAll - sumLow) / countHigh
            val between = countLow * countHigh * (meanHigh - meanLow) * (meanHigh - meanLow)
            if (between > best) {
                best = between
                threshold = t
            }
        }
        return threshold
    }

    private fun round3(v: Double): Float = ((v * 1000).roundToInt() / 1000.0).toFloat()
}
