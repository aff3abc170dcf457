/*
 * Flow collector that switches the shared auth state to SignedOut whenever the collected flow
 * emits.
 */
package com.zallavan.detect

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class AppRootAuthGateCollector(
    private val state: MutableState<AuthState>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        state.value = AuthState.SignedOut
    }
}
