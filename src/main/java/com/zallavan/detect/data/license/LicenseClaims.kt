package com.zallavan.detect.data.license

/**
 * License claims. [limitedBy] is the name of a [LicenseLimit] entry.
 */
data class LicenseClaims(
    val org: Int,
    val subject: String,
    val issuedAt: Long,
    val goodUntil: Long,
    val warnFrom: Long,
    val limitedBy: String,
)
