package com.zallavan.detect.update

/** What the update banner shows; null in [Updates.state] means nothing to show. */
sealed interface UpdateState {
    data class Available(val versionName: String, val size: Long) : UpdateState
    /** [progress] is the fraction downloaded, 0f..1f. */
    data class Downloading(val progress: Float) : UpdateState
    data object NeedsPermission : UpdateState
    data object Failed : UpdateState
}
