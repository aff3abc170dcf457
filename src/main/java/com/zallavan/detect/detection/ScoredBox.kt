/*
 * Holds one decoded detection as pixel corners (left, top, right, bottom) with its score.
 */
package com.zallavan.detect.detection

data class ScoredBox(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
  val score: Float,
)
