package com.zallavan.detect.detection

import kotlin.math.max
import kotlin.math.roundToInt

/** Fraction of the caption bar's height given to its text — font size and padding both. */
private const val BAR_TEXT_FRACTION = 0.5f

/** The image's width divided by this gives the caption bar's height. */
private const val BAR_DIVISOR = 5.5f

/** The smallest stroke the export draws, however small the image. */
private const val MIN_EXPORT_STROKE = 2

/** The image's width divided by this gives the bounding boxes' stroke width, in pixels. */
private const val STROKE_DIVISOR = 600f

/**
 * Everything the export draws is sized as a fraction of the image's width, so the caption reads
 * the same whatever resolution the photo was taken at.
 */
fun exportBarHeight(imageWidth: Int): Int =
    max(
        1,
        (imageWidth / BAR_DIVISOR).roundToInt(),
    )

/**
 * A 3000 px image gets a 5 px stroke; anything narrower than 900 px rounds below 2 and is raised
 * to MIN_EXPORT_STROKE.
 */
fun exportStroke(imageWidth: Int): Int =
    max(
        MIN_EXPORT_STROKE,
        (imageWidth / STROKE_DIVISOR).roundToInt(),
    )

/**
 * Font and padding share BAR_TEXT_FRACTION: a 3000 px image gives a 545 px bar, and both come to
 * 273 (272.5 rounded up).
 */
fun exportBarFontSize(barHeight: Int): Int = (barHeight * BAR_TEXT_FRACTION).roundToInt()

// Padding scales with the bar height, like the font.
fun exportBarPadding(barHeight: Int): Int = (barHeight * BAR_TEXT_FRACTION).roundToInt()

/** The count of one class, as the exported image prints it — a bare number with no noun. */
fun exportCount(count: Int): String = "$count"

/** The word put after a count. */
const val EXPORT_COUNT_SUFFIX = " objects"
