package com.zallavan.detect.ui.review

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets a component outside the canvas's composition trigger the canvas's feedback flow: each
 * [send] bumps a request counter that the canvas observes. A counter (rather than a persistent
 * flag) means each call is seen as a new request.
 */
class FeedbackHandle {
    var unsent by mutableStateOf(false)
        internal set
    /**
     * Only ever incremented. The canvas reacts to a change in value, so two sends in a row count
     * as two requests.
     */
    internal var requested by mutableIntStateOf(0)
        private set

    /** Requests the feedback flow once more. */
    fun send() { requested++ }
}
