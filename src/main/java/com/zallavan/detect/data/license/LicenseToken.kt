package com.zallavan.detect.data.license

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The client-side seam for licensing. Verifies a signed license token offline against a given public
 * key and reads its claims.
 *
 * Token format (compact, JWT-like): `base64url(payloadJson) + "." + base64url(ecdsaSig)`, ECDSA
 * over the raw payload bytes ([ALGORITHM]). Only payload [VERSION] 1 is accepted.
 */
object LicenseToken {

    const val VERSION = 1

    private const val ALGORITHM = "SHA256withECDSA"
    /**
     * Claims are in seconds, for example 1700 s becomes 1,700,000 ms.
     */
    private const val MILLIS = 1000L

    /** Parses a PEM-encoded X.509 EC public key (`-----BEGIN PUBLIC KEY-----` ...). Null if unparseable. */
    fun publicKeyFrom(pem: String): PublicKey? = runCatching {
        // Whitespace, including PEM line breaks, is stripped because the basic decoder rejects it.
        val base64 = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .filterNot { it.isWhitespace() }
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))
    }.getOrNull()

    /**
     * Verifies [token]'s signature against [publicKey] and returns its claims, or null if malformed,
     * forged, or not recognized: an unknown [VERSION] and a subject mismatch fail closed.
     * Timing is not applied here.
     */
    fun parse(token: String, publicKey: PublicKey, expectedSubject: String): LicenseClaims? {
        val dot = token.indexOf('.')
        // A dot at index 0 means an empty payload, -1 means no dot, and a trailing dot means an
        // empty signature. A second dot stays in the signature part and fails decoding.
        if (dot <= 0 || dot == token.length - 1) return null
        try {
            val decoder = Base64.getUrlDecoder()
            val payload = decoder.decode(token.substring(0, dot))
            val signature = decoder.decode(token.substring(dot + 1))

            // The signature is checked over the raw decoded bytes before any JSON parsing, so an
            // unsigned payload is never deserialized.
            val verified = Signature.getInstance(ALGORITHM).run {
                initVerify(publicKey)
                update(payload)
                verify(signature)
            }
            if (!verified) return null

            val claims = json.decodeFromString<Payload>(payload.decodeToString())
            if (claims.v != VERSION || claims.sub != expectedSubject) return null  // fail closed
            return LicenseClaims(
                org = claims.org,
                subject = claims.sub,
                issuedAt = claims.iat * MILLIS,
                goodUntil = claims.goodUntil * MILLIS,
                warnFrom = claims.warnFrom * MILLIS,
                limitedBy = claims.limitedBy,
            )
        } catch (e: IllegalArgumentException) {
            // This also catches kotlinx SerializationException, a subclass, for missing or
            // mistyped fields.
            return null
        } catch (e: GeneralSecurityException) {
            return null
        }
    }

    /** Wire shape of the signed token payload; unknown fields are ignored. */
    @Serializable
    private class Payload(
        val v: Int,
        val org: Int,
        val sub: String,
        val iat: Long,
        @SerialName("good_until") val goodUntil: Long,
        @SerialName("warn_from") val warnFrom: Long,
        @SerialName("limited_by") val limitedBy: String,
    )

    private val json = Json { ignoreUnknownKeys = true }
}
