package com.zallavan.detect.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Whether [this] (identity read from some APK) is safe to install over [ours].
 *
 * The package names must be equal. If our own signatures could not be read, that is
 * enough; otherwise an APK with no resolvable signatures does not match, and one that
 * has them matches only with exactly the same set.
 */
fun PackageIdentity?.isTheSameAppAs(ours: PackageIdentity): Boolean {
    // A null identity means the APK could not be read, so it never matches.
    if (this == null) return false
    if (packageName != ours.packageName) return false
    if (ours.signatures.isEmpty()) return true
    // Set equality: an extra or missing certificate in either history means no match.
    return signatures.isNotEmpty() && signatures == ours.signatures
}

/** Identity of the app that is actually installed on this device right now. */
fun ourIdentity(context: Context): PackageIdentity =
    PackageIdentity(
        packageName = context.packageName,
        signatures = signaturesOf(installedInfo(context)),
    )

/** Identity of a downloaded APK, read without installing or running it. */
fun archiveIdentity(context: Context, apk: File): PackageIdentity? =
    runCatching {
        // Any exception from parsing the archive yields null, the same as an unreadable APK.
        val info = context.packageManager
            .getPackageArchiveInfo(apk.absolutePath, SIGNING_FLAGS)
            ?: return null
        PackageIdentity(info.packageName, signaturesOf(info))
    }.getOrNull()

private fun installedInfo(context: Context): PackageInfo? =
    runCatching {
        context.packageManager.getPackageInfo(context.packageName, SIGNING_FLAGS)
    }.getOrNull()

private fun signaturesOf(info: PackageInfo?): Set<String> {
    if (info == null) return emptySet()
    val certs = if (Build.VERSION.SDK_INT >= 28) {
        // Without signing info the set is empty, which never matches once ours is known.
        val signing = info.signingInfo ?: return emptySet()
        // With several signers all of them are taken; with a single signer, its
        // whole certificate history is.
        if (signing.hasMultipleSigners()) signing.apkContentsSigners
        else signing.signingCertificateHistory
    } else {
        @Suppress("DEPRECATION")
        info.signatures
    }
    // A null certificate array gives an empty set rather than failing.
    return certs?.map(::fingerprint)?.toSet() ?: emptySet()
}

/**
 * Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters; byte -1 gives "ff".
 */
private fun fingerprint(sig: Signature): String =
    MessageDigest.getInstance("SHA-256")
        .digest(sig.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * On 28 and above, signingInfo is filled only when GET_SIGNING_CERTIFICATES is requested.
 */
private val SIGNING_FLAGS =
    if (Build.VERSION.SDK_INT >= 28) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
