package com.zallavan.detect.ui.review

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Flushes the pending confidence edit for [recordId] when the screen is disposed. */
class ResultScreenFlushOnDispose(
    private val recordId: String,
    private val confTouched: MutableState<Boolean>,
    private val onSaveConf: State<(String, Float) -> Unit>,
    private val conf: MutableFloatState,
) : DisposableEffectResult {
    /**
     * onSaveConf is read through State, so the callback current at disposal is used, not the one
     * from when the effect started.
     */
    override fun dispose() = flushConf(recordId, confTouched, onSaveConf, conf)
}
