package com.zallavan.detect

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches the lifecycle observer when the effect leaves the composition. */
class AppRootLifecycleDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * This must be the same observer instance that was added, or the original stays registered.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
