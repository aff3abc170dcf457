/*
 * Draws a dimmed full-screen layer with a spinner and one loading phrase from a string-array
 * resource, and cycles to the next phrase after each interval. A coroutine tied to the composition
 * advances a remembered index, and writing that index recomposes the text. The loop runs until the
 * overlay leaves composition.
 */
package com.zallavan.detect.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import kotlinx.coroutines.delay

/**
 * Full-screen scrim + spinner + rotating loading phrases.
 */
const val PHRASE_INTERVAL_MS = 1_800L

/**
 * The scrim colour keeps 85% opacity, so the screen behind it stays faintly visible.
 */
private const val SCRIM_ALPHA = 0.85f

@Composable
fun ProcessingOverlay(
    modifier: Modifier = Modifier,
    intervalMs: Long = PHRASE_INTERVAL_MS,
) {
    val phrases = stringArrayResource(R.array.loading_phrases)
    // Start at 0; bump once per interval, wrapping around the phrase list.
    var index by remember { mutableIntStateOf(0) }
    // Keying on size and interval restarts the loop, and its first delay, when either changes. The
    // index itself is not reset.
    LaunchedEffect(phrases.size, intervalMs) {
        while (true) {
            delay(intervalMs)
            // With three phrases at 1800 ms, the index goes 0→1→2→0 at 1.8 s, 3.6 s and 5.4 s.
            index = (index + 1) % phrases.size
        }
    }
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = SCRIM_ALPHA))
                .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        // `getOrElse` shows an empty string when the index is outside the current array, such as
        // after the array shrinks.
        Text(
            text = phrases.getOrElse(index) { "" },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
