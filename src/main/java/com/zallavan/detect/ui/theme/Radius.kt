package com.zallavan.detect.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii — theme-independent tokens consumed by [Shapes]. */
object Radius {
    val sm = 6.dp
    val md = 10.dp
    val lg = 14.dp
    val xl = 18.dp
    val sheet = 30.dp
    /**
     * Far above half of any control's height; RoundedCornerShape clamps it, so the ends become
     * fully round.
     */
    val pill = 999.dp
}
