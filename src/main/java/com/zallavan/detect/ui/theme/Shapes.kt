/*
 * Turns the Radius tokens into shared rounded-corner shapes for cards, buttons, pills and sheets.
 */
package com.zallavan.detect.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

object Shapes {
    val card = RoundedCornerShape(Radius.lg)
    val button = RoundedCornerShape(Radius.md)
    val pill = RoundedCornerShape(Radius.pill)
    /**
     * Only the top corners are rounded, so the sheet's bottom edge stays square.
     */
    val sheet = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet)
}
