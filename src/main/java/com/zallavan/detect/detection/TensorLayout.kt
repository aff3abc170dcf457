package com.zallavan.detect.detection

// Interleaved (NHWC: [1, H, W, 3]) vs planar (NCHW: [1, 3, H, W]) model input.
enum class TensorLayout {
  /**
   * NHWC keeps a pixel's three channels adjacent; NCHW stores each channel as a full plane.
   */
  NHWC,
  NCHW,
}
