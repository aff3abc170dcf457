package com.zallavan.detect.ui.camera

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Milliseconds the focus ring stays on screen before disappearing. */
const val FOCUS_RING_MS = 900L

private val RING_SIZE = 64.dp

/** testTag on the whole tap-to-focus surface. */
const val FOCUS_SURFACE_TAG = "focus_surface"

/** testTag on the focus ring. */
const val FOCUS_RING_TAG = "focus_ring"

/**
 * Wraps [content] and turns a tap on it into a focus request:
 * the tap point is handed to [onFocusRequest] and a brief ring is drawn there,
 * cleared after [FOCUS_RING_MS]. Plain single-tap only — no pinch / long-press
 * controls. Disabled (taps ignored, no new ring) when [enabled] is false.
 */
@Composable
fun TapToFocus(
    enabled: Boolean,
    onFocusRequest: (Offset) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The last tap point; null = no ring on screen.
    var mark by remember { mutableStateOf<Offset?>(null) }
    // A new tap point changes the key, which cancels the pending delay, so the ring lasts
    // FOCUS_RING_MS from the latest tap. A repeat tap at an equal offset keeps the old timer.
    LaunchedEffect(mark) {
        if (mark != null) {
            delay(FOCUS_RING_MS)
            mark = null
        }
    }
    Box(
        modifier = modifier
            .pointerInput(enabled) {
                // Keying on enabled restarts the gesture block when it changes, so the onTap check
                // never reads a stale value. When disabled, a ring already shown still clears on
                // its timer.
                detectTapGestures(
                    onTap = { offset ->
                        if (enabled) {
                            mark = offset
                            onFocusRequest(offset)
                        }
                    },
                )
            }
            .semantics { testTag = FOCUS_SURFACE_TAG },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Drawn after content so it sits on top. TopStart alignment makes its offset match the tap
        // coordinates.
        mark?.let { FocusRing(at = it) }
    }
}

/** The white ring drawn where the user tapped to focus, offset to the tap point. */
@Composable
private fun FocusRing(at: Offset) {
    val density = LocalDensity.current
    // Centre the ring on the tap point: offset its top-left by half its size.
    val half = RING_SIZE / 2
    // For a tap at (100px, 200px) at density 2, the centre is (50dp, 100dp) and the top-left is
    // (18dp, 68dp).
    Box(
        modifier = Modifier
            .offset(
                x = with(density) { at.x.toDp() } - half,
                y = with(density) { at.y.toDp() } - half,
            )
            .size(RING_SIZE)
            .border(width = 2.dp, color = Color.White, shape = CircleShape)
            .semantics { testTag = FOCUS_RING_TAG },
    )
}
