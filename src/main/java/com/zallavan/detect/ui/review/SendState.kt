package com.zallavan.detect.ui.review

/** Where the send flow stands. */
internal sealed interface SendState {
    data object Idle : SendState
    data object Sending : SendState
    /**
     * A failure is retryable unless built with retryable = false.
     */
    data class Failed(val message: Int, val retryable: Boolean = true) : SendState
}
