package com.zallavan.detect.data.api

// Default suggested confidence threshold for detections.
const val DEFAULT_SUGGESTED_CONF = 0.25f
