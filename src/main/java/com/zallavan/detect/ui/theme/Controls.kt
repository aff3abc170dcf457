package com.zallavan.detect.ui.theme

import androidx.compose.ui.unit.dp

/** Fixed sizes for the camera control buttons. */
object Controls {
    val round = 52.dp      // circle buttons
    val shutter = 76.dp    // capture shutter ring
    /**
     * With a 4.dp border drawn inward, the 76.dp shutter keeps a 68.dp center.
     */
    val shutterRing = 4.dp // shutter ring border width
}
