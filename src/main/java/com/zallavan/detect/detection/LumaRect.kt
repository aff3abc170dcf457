package com.zallavan.detect.detection

/** A half-open region `[left, right) x [top, bottom)` of a luma plane, in pixels. */
data class LumaRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
