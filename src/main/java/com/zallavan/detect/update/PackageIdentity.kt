package com.zallavan.detect.update

/**
 * What an APK claims to be: its package name and the certificates it is signed with.
 * Compared with [isTheSameAppAs] before an update is installed.
 */
data class PackageIdentity(
    val packageName: String,
    /** Certificate fingerprints (SHA-256, lowercase hex), signing history included. */
    val signatures: Set<String>,
)
