package com.zallavan.detect.detection

import kotlin.math.max

/** Нижний предел зума. */
const val MIN_ZOOM = 1f

/** Верхний предел зума. */
const val MAX_ZOOM = 10f

/** Ширина рамки бокса на экране при зуме 1. */
private const val BASE_STROKE = 2.5f

/** Наименьшая ширина рамки на экране, как бы ни рос зум. */
const val MIN_STROKE = 0.6f

fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

/**
 * Ограничить сдвиг так, чтобы снимок не уходил за край окна. Если снимок не больше окна,
 * сдвига нет.
 */
fun clampPan(offset: Float, contentSize: Float, viewportSize: Float): Float {
    // The overflow is split evenly around the centre. Content 1500 in a viewport of 1000 allows
    // offsets from -250 to 250.
    val slack = (contentSize - viewportSize) / 2f
    if (slack <= 0f) return 0f
    return offset.coerceIn(-slack, slack)
}

/**
 * Ширина рамки до масштабирования: на экране она выходит max([MIN_STROKE], [BASE_STROKE] / zoom).
 */
fun boxStrokeWidth(zoom: Float): Float {
    val z = max(1f, zoom)
    val stroke = max(MIN_STROKE, BASE_STROKE / z)
    // Divided by zoom because the drawing is scaled by it. Zoom 2 returns 0.625, shown as 1.25,
    // and zoom 10 returns 0.06, shown as 0.6.
    return stroke / z
}
