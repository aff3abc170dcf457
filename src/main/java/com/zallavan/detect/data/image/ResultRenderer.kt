/*
 * Builds an export image: the source bitmap is copied unscaled onto a taller canvas, each
 * detection is outlined in the accent colour as an oval or rectangle, and a black bar below the
 * photo shows the detection count followed by a dimmer suffix. Stroke width comes from the image
 * width, and the bar's height, font size and padding come from the shared export helpers.
 */
package com.zallavan.detect.data.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.zallavan.detect.detection.BoxRect
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.EXPORT_COUNT_SUFFIX
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.exportBarFontSize
import com.zallavan.detect.detection.exportBarHeight
import com.zallavan.detect.detection.exportBarPadding
import com.zallavan.detect.detection.exportCount
import com.zallavan.detect.detection.exportStroke
import com.zallavan.detect.detection.rectIn

class ResultRenderer {

    fun render(source: Bitmap, boxes: List<DetectionBox>, shape: Shape, accent: Int): Bitmap {
        val width = source.width
        val height = source.height
        val bar = exportBarHeight(width)

        // The output is as tall as the source plus the bar, so a 640×480 source with a 100 px bar
        // becomes 640×580.
        val output = Bitmap.createBitmap(width, height + bar, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawBitmap(source, 0f, 0f, null)

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = exportStroke(width).toFloat()
            color = accent
        }

        boxes.forEach { box ->
            val bounds: BoxRect = box.rectIn(width.toFloat(), height.toFloat())
            val rect = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom)
            if (shape == Shape.CIRCLE) canvas.drawOval(rect, stroke) else canvas.drawRect(rect, stroke)
        }

        drawSummary(canvas, width, height, bar, boxes.size)
        return output
    }

    private fun drawSummary(canvas: Canvas, width: Int, height: Int, bar: Int, count: Int) {
        canvas.drawRect(
            0f,
            height.toFloat(),
            width.toFloat(),
            (height + bar).toFloat(),
            Paint().apply { color = Color.BLACK },
        )

        val textSize = exportBarFontSize(bar).toFloat()
        val pad = exportBarPadding(bar).toFloat()
        val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(SUFFIX_ALPHA, 255, 255, 255)
            this.textSize = textSize
        }
        // Ascent is negative and descent positive, so this centres the glyphs in the bar; with
        // ascent -30 and descent 8 the baseline sits 11 px below the bar's midpoint.
        val baseline = height + bar / 2f -
            (numberPaint.descent() + numberPaint.ascent()) / 2f
        val number = exportCount(count)
        canvas.drawText(number, pad, baseline, numberPaint)
        // The suffix starts exactly where the measured number ends, on the same baseline.
        canvas.drawText(EXPORT_COUNT_SUFFIX, pad + numberPaint.measureText(number), baseline, labelPaint)
    }

    private companion object {
        /**
         * Alpha 166 of 255 draws the suffix at about 65% opacity.
         */
        const val SUFFIX_ALPHA = 166
    }
}
