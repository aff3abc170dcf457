package com.zallavan.detect.data.license

/** The outcome of checking the installed licence token. */
sealed interface LicenseState {
    data object Ok : LicenseState
    data class Warn(val limit: LicenseLimit?, val until: Long) : LicenseState
    /**
     * state() reports Blocked with a null limit when no token verifies.
     */
    data class Blocked(val limit: LicenseLimit?) : LicenseState
}
