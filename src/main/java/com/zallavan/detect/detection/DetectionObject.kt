package com.zallavan.detect.detection

/** One class with its count. */
data class DetectionObject(val cls: String, val count: Int)
