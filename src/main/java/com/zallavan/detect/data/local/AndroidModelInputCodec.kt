/*
 * Decodes encoded image bytes into a Bitmap, scales it with preserved aspect ratio onto a square
 * grey canvas and packs the canvas pixels into a native-order float buffer laid out as the given
 * TensorLayout. It returns null when decoding fails or gives an empty image. Both bitmaps are
 * recycled before returning, so only the float buffer and fit metadata escape.
 */
package com.zallavan.detect.data.local

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.zallavan.detect.detection.TensorLayout
import com.zallavan.detect.detection.letterboxFit
import com.zallavan.detect.detection.modelInputFloats
import com.zallavan.detect.detection.packRgbNormalized

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Android implementation of [ModelInputCodec]: Bitmap decode + aspect-preserving letterbox onto a
 * constant grey canvas + packed-pixel read-back.
 */
class AndroidModelInputCodec : ModelInputCodec {

  override fun letterbox(source: ByteArray, size: Int, layout: TensorLayout): PreparedInput? {
    val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size) ?: return null
    // A decoded bitmap with a zero or negative dimension is freed before returning null.
    if (bitmap.width <= 0 || bitmap.height <= 0) {
      bitmap.recycle()
      return null
    }
    val fit = letterboxFit(bitmap.width, bitmap.height, size)
    val canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    try {
      val canvas = Canvas(canvasBitmap)
      // The whole canvas is filled first, so every pixel outside the scaled image rectangle keeps
      // the pad grey.
      canvas.drawColor(Color.rgb(PAD_GREY, PAD_GREY, PAD_GREY))
      // Scaled draw with bilinear filtering.
      canvas.drawBitmap(
        bitmap,
        null,
        Rect(fit.padX, fit.padY, fit.padX + fit.scaledWidth, fit.padY + fit.scaledHeight),
        FILTER,
      )

      // Row stride equals size, so the canvas fills the array row by row as packed ARGB ints.
      val pixels = IntArray(size * size)
      canvasBitmap.getPixels(pixels, 0, size, 0, 0, size, size)

      // A direct buffer in native byte order is used, and its capacity comes from
      // size.modelInputFloats() floats.
      val buffer =
        ByteBuffer.allocateDirect(size.modelInputFloats() * Float.SIZE_BYTES)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer()
      packRgbNormalized(pixels, size, size, buffer, layout)
      return PreparedInput(buffer, fit)
    } finally {
      // This runs even when drawing or packing throws; the returned buffer already holds copied
      // values.
      canvasBitmap.recycle()
      bitmap.recycle()
    }
  }

  private companion object {
    // Grey the letterbox padding is filled with.
    const val PAD_GREY = 114
    /**
     * One Paint is shared by every call.
     */
    val FILTER = Paint(Paint.FILTER_BITMAP_FLAG)
  }
}
