package com.zallavan.detect.data.image

/** JPEG quality for re-encoded images. */
const val WEB_JPEG_QUALITY = 92
