/*
 * Shows a review-screen card that displays and edits a confidence threshold. The caller owns the
 * value: ThresholdCard draws a title with the rounded percent, a subtitle and a Slider, and passes
 * each slider change through snapConf to onConfChange. A remembered SliderState is kept in step
 * with the conf parameter on every composition. The card supplies its own Track and Thumb, so the
 * slider's look is drawn here from theme colours. Track turns the current value into a fill
 * fraction of the CONF_MIN..CONF_MAX span.
 */
package com.zallavan.detect.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.detection.CONF_MAX
import com.zallavan.detect.detection.CONF_MIN
import com.zallavan.detect.detection.CONF_SLIDER_STEPS
import com.zallavan.detect.detection.snapConf
import com.zallavan.detect.ui.kit.Card
import com.zallavan.detect.ui.theme.Elevation
import com.zallavan.detect.ui.theme.LocalInk3
import com.zallavan.detect.ui.theme.classCount
import kotlin.math.roundToInt

/** Stable semantics tag for the threshold slider. */
const val THRESHOLD_TAG = "confidence_threshold"

/**
 * The 40dp slider height leaves room for the 28dp thumb above and below the 8dp track.
 */
private val SLIDER_HEIGHT = 40.dp
private val TRACK_HEIGHT = 8.dp
private val THUMB_SIZE = 28.dp

/**
 * Review screen confidence card. Hosts the threshold [Slider], keeping its
 * stable test tag ([THRESHOLD_TAG]) and styling.
 */
@Composable
fun ThresholdCard(
    conf: Float,
    onConfChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Card comes from the app's ui.kit package, not from Material3.
    Card(modifier = modifier) {
        // Title row: label + the live percent.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Both title texts use alignByBaseline, so the 14sp label and the 20sp percent share a
            // baseline even though the Row aligns to Top.
            Text(
                text = stringResource(R.string.review_thresh_title),
                modifier = Modifier.alignByBaseline(),
                style =
                    MaterialTheme.typography.titleMedium.copy(
                        fontSize = 14.sp,
                    ),
            )
            // The percent is rounded to a whole number, so a conf of 0.42 shows 42%.
            Text(
                text = "${(conf * 100).roundToInt()}%",
                modifier = Modifier.alignByBaseline(),
                style = classCount.copy(fontSize = 20.sp),
            )
        }

        // The subtitle is tinted with the colour from LocalInk3 rather than the default text
        // colour.
        Text(
            text = stringResource(R.string.review_thresh_sub),
            modifier = Modifier.padding(bottom = 14.dp),
            color = LocalInk3.current,
            style = MaterialTheme.typography.bodySmall,
        )

        // The slider's state follows conf on every composition. Slider values are snapped to the
        // confidence steps before being reported.
        val sliderState = remember { SliderState(steps = CONF_SLIDER_STEPS, trackRange = CONF_MIN..CONF_MAX) }
        // The state's value is overwritten with conf each time this runs, so the caller's conf
        // takes priority over the position stored in the state. A conf outside the track range is
        // clamped to CONF_MIN or CONF_MAX first.
        sliderState.value = conf.coerceIn(CONF_MIN, CONF_MAX)
        // Raw slider values are not reported as they are; snapConf rounds them to the confidence
        // steps first.
        Slider(
            state = sliderState,
            onValueChange = { raw -> onConfChange(snapConf(raw)) },
            modifier =
                Modifier
                    .height(SLIDER_HEIGHT)
                    .semantics { testTag = THRESHOLD_TAG },
            thumb = { Thumb() },
            track = { state -> Track(state.value) },
        )
    }
}

/** Rounded track filled up to [value] within the 0.05..0.95 range. */
@Composable
private fun Track(value: Float) {
    // Maps value onto 0..1 across the track range: CONF_MIN gives 0, CONF_MAX gives 1, and the
    // midpoint gives 0.5. The clamp keeps an out-of-range value from overfilling or inverting the
    // bar.
    val fraction = ((value - CONF_MIN) / (CONF_MAX - CONF_MIN)).coerceIn(0f, 1f)
    Box(
        Modifier
            .fillMaxWidth()
            .height(TRACK_HEIGHT)
            .background(MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
    ) {
        // The filled part covers the fraction's share of the width, drawn in primary over the
        // outline-coloured base.
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)),
        )
    }
}

/**
 * Draws a round thumb with a surface fill and a primary border. The shadow is applied before the
 * background, so it is cast from the circle's outline.
 */
@Composable
private fun Thumb() {
    Box(
        Modifier
            .size(THUMB_SIZE)
            .shadow(Elevation.sm, CircleShape)
            .background(MaterialTheme.colorScheme.surface, CircleShape)
            .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape),
    )
}
