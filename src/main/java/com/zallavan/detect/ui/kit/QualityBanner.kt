/*
 * Shows a warning card for a weak capture: the PhotoQuality is turned into an Advice by advice(),
 * and messageRes maps that Advice to the string that is displayed. One theme colour, tertiary,
 * tints the fill, the border, the mark and the retake link. Retake is handed to the caller through
 * onRetake. Dismissal is kept in local state and never leaves this composable.
 */
package com.zallavan.detect.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.detection.Advice
import com.zallavan.detect.detection.PhotoQuality
import com.zallavan.detect.detection.advice
import com.zallavan.detect.ui.theme.Radius
import com.zallavan.detect.ui.theme.Shapes

/**
 * Fill and border use the same warn colour at two strengths, so the edge (0.32) reads darker than
 * the fill (0.12).
 */
private const val TINT_ALPHA = 0.12f
private const val BORDER_ALPHA = 0.32f

/**
 * Banner shown when a capture is weak in a specific way, with a retake link
 * and a dismiss button. Hidden when [PhotoQuality.advice] is null or after
 * the user dismisses it.
 */
@Composable
fun QualityBanner(
    quality: PhotoQuality?,
    onRetake: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered without keys, so after a dismissal the banner stays hidden for later quality
    // values until this composable leaves composition.
    var dismissed by remember { mutableStateOf(false) }
    val advice = quality?.let { advice(it) }
    // The remember call sits above this return, so the dismissed slot survives frames where the
    // banner is hidden instead of resetting to false.
    if (advice == null || dismissed) return

    val warn = MaterialTheme.colorScheme.tertiary
    Row(
        verticalAlignment = Alignment.Top,
        modifier = modifier
            .fillMaxWidth()
            .background(warn.copy(alpha = TINT_ALPHA), Shapes.card)
            .border(1.dp, warn.copy(alpha = BORDER_ALPHA), Shapes.card)
            .padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
    ) {
        WarnMark(colour = warn)
        // The weight makes the text column take all the width left after the mark, which pins the
        // dismiss button to the end.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                text = stringResource(advice.messageRes()),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The same string serves as the visible link text and as its accessibility click
            // label.
            val retake = stringResource(R.string.quality_retake)
            Text(
                text = retake,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = warn,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clickable(role = Role.Button, onClickLabel = retake, onClick = onRetake),
            )
        }
        // One label is used both as the click label and as the box's content description, since
        // the icon inside sets its own description to null.
        val dismissLabel = stringResource(R.string.quality_dismiss)
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(24.dp)
                .clickable(
                    role = Role.Button,
                    onClickLabel = dismissLabel,
                    onClick = { dismissed = true },
                )
                .semantics { contentDescription = dismissLabel },
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Warning mark: a ringed dot drawn in a single colour. */
@Composable
private fun WarnMark(colour: Color) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .padding(top = 2.dp)
            .size(16.dp)
            .border(1.5.dp, colour, RoundedCornerShape(Radius.pill)),
    ) {
        Box(
            modifier = Modifier
                .size(2.dp)
                .background(colour, CircleShape),
        )
    }
}

/**
 * This is a `when` used as an expression with no else branch, so a new Advice value fails to
 * compile until it is given a string here.
 */
private fun Advice.messageRes(): Int = when (this) {
    Advice.TOO_DARK -> R.string.quality_too_dark
    Advice.TOO_BRIGHT -> R.string.quality_too_bright
    Advice.BLURRY -> R.string.quality_blurry
    Advice.TOO_FAR -> R.string.quality_too_far
    Advice.LOW_CONTRAST -> R.string.quality_low_contrast
    Advice.LOW_CONFIDENCE -> R.string.quality_low_confidence
}
