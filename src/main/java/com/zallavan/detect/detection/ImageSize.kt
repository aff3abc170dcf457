package com.zallavan.detect.detection

/** An image's pixel dimensions. */
data class ImageSize(val width: Int, val height: Int)
