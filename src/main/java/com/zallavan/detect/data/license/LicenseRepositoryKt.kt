@file:JvmName("LicenseRepositoryKt")

package com.zallavan.detect.data.license

/**
 * How long after it was issued a token is considered stale enough to fetch a
 * fresh one.
 */
const val REFRESH_TOKEN_AFTER_MILLIS = 12L * 60 * 60 * 1000
