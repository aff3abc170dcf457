package com.zallavan.detect.detection

import kotlin.math.sqrt

/** A plane of 0..255 luma values, row-major. */
class LumaImage(
    val width: Int,
    val height: Int,
    val luma: ByteArray,
) {
    /**
     * Masking undoes Kotlin's signed Byte, so a stored 200 (held as -56) reads back as 200.
     */
    fun at(x: Int, y: Int): Int = luma[y * width + x].toInt() and 0xFF

    private fun whole() = LumaRect(0, 0, width, height)

    /**
     * Each edge is clamped on its own, so a region off the plane or with right <= left becomes an
     * empty range rather than an out-of-bounds read.
     */
    private fun clamped(region: LumaRect) = LumaRect(
        region.left.coerceIn(0, width),
        region.top.coerceIn(0, height),
        region.right.coerceIn(0, width),
        region.bottom.coerceIn(0, height),
    )

    /** Mean brightness, 0..1. */
    fun meanBrightness(region: LumaRect? = null): Float {
        val r = clamped(region ?: whole())
        var sum = 0L
        var n = 0
        for (y in r.top until r.bottom) for (x in r.left until r.right) {
            sum += at(x, y)
            n++
        }
        // An empty region returns 0 instead of dividing by zero.
        return if (n == 0) 0f else sum.toFloat() / n / 255f
    }

    /** Std-dev of luma normalized to 0..1. */
    fun contrast(region: LumaRect? = null): Float {
        val r = clamped(region ?: whole())
        var n = 0
        var sum = 0.0
        var sumSq = 0.0
        for (y in r.top until r.bottom) for (x in r.left until r.right) {
            val v = at(x, y).toDouble()
            sum += v
            sumSq += v * v
            n++
        }
        if (n == 0) return 0f
        val mean = sum / n
        // Rounding in sumSq/n - mean² can dip just below zero on a flat region; the clamp keeps
        // sqrt from returning NaN.
        val variance = (sumSq / n - mean * mean).coerceAtLeast(0.0)
        return (sqrt(variance) / 255.0).toFloat()
    }

    /**
     * Variance of the 4-neighbour Laplacian -- a standard focus measure. High when the image has
     * sharp edges (in focus), low when it's smooth or defocused. The absolute number depends on
     * content.
     */
    fun varianceOfLaplacian(region: LumaRect? = null): Float {
        val r = clamped(region ?: whole())
        var n = 0
        var sum = 0.0
        var sumSq = 0.0
        // The border ring is skipped because the kernel needs all four neighbours; regions under 3
        // px wide or tall give n == 0.
        for (y in r.top + 1 until r.bottom - 1) for (x in r.left + 1 until r.right - 1) {
            // A flat patch gives 0; a lone 255 pixel among zeros gives -1020 at its centre.
            val lap = at(x - 1, y) + at(x + 1, y) + at(x, y - 1) + at(x, y + 1) - 4 * at(x, y)
            sum += lap
            sumSq += lap.toDouble() * lap
            n++
        }
        if (n == 0) return 0f
        val mean = sum / n
        return (sumSq / n - mean * mean).toFloat()
    }
}
