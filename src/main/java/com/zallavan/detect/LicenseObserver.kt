package com.zallavan.detect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zallavan.detect.data.license.LicenseState

/** Applies the read license state, if there is one, then the renewed one. */
suspend fun observeLicense(
    readDelegate: State<suspend () -> LicenseState?>,
    stateDelegate: MutableState<LicenseState>,
    renewDelegate: State<suspend () -> LicenseState>,
) {
    // A null read leaves the current state as it is.
    readDelegate.value()?.let { stateDelegate.value = it }
    // The renewal runs after the read and always replaces whatever the read set.
    stateDelegate.value = renewDelegate.value()
}
