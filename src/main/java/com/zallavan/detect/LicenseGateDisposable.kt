package com.zallavan.detect

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Releases the host-lifecycle observer a [LicenseGate] attaches, on disposal. */
class LicenseGateDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer stays on the host lifecycle after the effect leaves composition.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
