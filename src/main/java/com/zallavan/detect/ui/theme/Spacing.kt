/*
 * Three spacing steps, 24, 12 and 8 dp, from padding to tight gaps.
 */
package com.zallavan.detect.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val pad = 24.dp
    val gap = 12.dp
    val tight = 8.dp
}
