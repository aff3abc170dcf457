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

/** Saves [conf] for [recordId] through [onSaveConf] once, and only if the user moved the slider. */
internal fun flushConf(
    recordId: String,
    confTouched: MutableState<Boolean>,
    onSaveConf: State<(String, Float) -> Unit>,
    conf: MutableFloatState,
) {
    if (!confTouched.value) return
    onSaveConf.value(recordId, conf.floatValue)
    confTouched.value = false
}
