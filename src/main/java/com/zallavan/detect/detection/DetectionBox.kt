package com.zallavan.detect.detection

/** One detection box, normalized, with a top-left origin. */
data class DetectionBox(val cls: String, val conf: Float, val x: Float, val y: Float, val w: Float, val h: Float)
