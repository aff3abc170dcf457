package com.zallavan.detect.diagnostics

/** The categories of journaled problems. */
enum class FaultKind {
  /**
   * Constant names are stored in the journal and sent as the entry kind.
   */
  CRASH,
  MODEL,
  CAMERA,
  UPDATE,
}
