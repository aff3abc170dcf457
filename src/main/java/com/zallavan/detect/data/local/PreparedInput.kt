package com.zallavan.detect.data.local

import com.zallavan.detect.detection.LetterboxFit
import java.nio.FloatBuffer

/** A prepared input tensor and the geometry needed to map its detections back. */
class PreparedInput(val buffer: FloatBuffer, val fit: LetterboxFit)
