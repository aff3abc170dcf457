package com.zallavan.detect.detection

/** One corner of a region quad, in percent (0..100) of the preview. */
data class QuadPoint(val x: Float, val y: Float)
