/*
 * Draws a guide frame over the camera view and puts a caption just below it, both sized from the
 * pixel constraints of the enclosing BoxWithConstraints. The rectangle from guideFrameRect is
 * computed once per composition and shared by the Canvas and the caption, so both use the same
 * pixel space. The caption Box fills the width and centres its text, and its vertical offset is
 * the rectangle's bottom plus GUIDE_LABEL_GAP converted to pixels with the current density. For
 * example, a bottom edge at 600 px and a gap that converts to 20 px place the caption's top at 620
 * px.
 */
package com.zallavan.detect.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.zallavan.detect.R
import com.zallavan.detect.ui.theme.Shapes

import kotlin.math.roundToInt

// Guide-frame overlay content: draws the guide rectangle computed from the
// available constraints, and places a caption just below it.
internal val guideFrameLabelContent: @Composable BoxWithConstraintsScope.() -> Unit = {
    val density  = LocalDensity.current
    val guideRect = guideFrameRect(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
    Canvas(modifier = Modifier.fillMaxSize()) { drawGuide(guideRect) }
    // Caption just below the frame, centred horizontally.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, (guideRect.bottom + with(density) { GUIDE_LABEL_GAP.toPx() }).roundToInt()) },
        contentAlignment = Alignment.Center,
    ) {
        // The background comes before padding in the modifier chain, so the translucent pill also
        // fills the 14 dp by 7 dp padding around the text.
        Text(
            text = stringResource(R.string.camera_guide),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.40f), Shapes.pill)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}
