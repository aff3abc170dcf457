package com.zallavan.detect.data.license

import com.zallavan.detect.data.secure.SecureStore
import java.security.PublicKey

/**
 * Holds the installed licence token and decides whether the app may count.
 *
 * A token is only believed after its signature has been verified against
 * [publicKey]. When there is no key at all, no token verifies, so every state
 * is Blocked.
 */
class LicenseRepository(
    private val store: SecureStore,
    private val clock: TrustedClock,
    private val publicKey: PublicKey?,
) {
    /**
     * The state for [owner], without writing to [store].
     *
     * Null when there is no key, no token is installed, or the installed token
     * does not verify for [owner].
     *
     * This verifies the signature against [publicKey] rather than trusting what
     * is in [store].
     */
    suspend fun stateIfKnown(owner: String): LicenseState? {
        val claims = claims(owner) ?: return null
        return verdict(claims)
    }

    /** [stateIfKnown], defaulting to Blocked until a token is installed. */
    suspend fun state(owner: String): LicenseState = stateIfKnown(owner) ?: LicenseState.Blocked(limit = null)

    /**
     * The organisation the installed token is for, or null when no token is
     * installed or it does not verify for [owner].
     */
    suspend fun organisation(owner: String): Int? = claims(owner)?.org

    private suspend fun verdict(claims: LicenseClaims): LicenseState {
        val limit = LicenseLimit.of(claims.limitedBy)
        val now = clock.now()
        // goodUntil is checked before warnFrom, so a token at or past goodUntil is Blocked even
        // when warnFrom is later; now equal to goodUntil already blocks.
        return when {
            // Past goodUntil: stop, and say why.
            now >= claims.goodUntil -> LicenseState.Blocked(limit)
            // Inside the warning window: keep working, but warn until goodUntil.
            now >= claims.warnFrom -> LicenseState.Warn(limit, claims.goodUntil)
            else -> LicenseState.Ok
        }
    }

    /**
     * Verify a pasted token and persist it, or refuse with nothing changed.
     *
     * On success the clock is told to trust the token's issued-at time.
     */
    suspend fun accept(token: String, owner: String): Boolean {
        val key = publicKey ?: return false
        val claims = LicenseToken.parse(token, key, owner) ?: return false
        // Persist before trusting issuedAt, so the clock never moves for a token that failed to be
        // stored.
        store.put(TOKEN_KEY, token)
        clock.trust(claims.issuedAt)
        return true
    }

    /**
     * True when a fresh token should be fetched: there is no valid token, the
     * current one is not Ok, or it was issued at least [staleAfter] ago.
     */
    suspend fun needsRefresh(
        owner: String,
        staleAfter: Long = REFRESH_TOKEN_AFTER_MILLIS,
    ): Boolean {
        val claims = claims(owner) ?: return true
        // Warn or Blocked asks for a refresh whatever the token's age.
        if (verdict(claims) != LicenseState.Ok) return true
        // A token issued in the future has a negative age and never counts as stale. Example: with
        // the default, a token issued exactly 43,200,000 ms ago needs a refresh.
        return clock.now() - claims.issuedAt >= staleAfter
    }

    /** Forwards to [TrustedClock.checkpoint]. */
    suspend fun checkpoint() {
        clock.checkpoint()
    }

    /**
     * Everything the token says and the signature vouches for, or null when no
     * token is installed or the installed one does not verify for [owner].
     */
    private suspend fun claims(owner: String): LicenseClaims? {
        val key = publicKey ?: return null
        // Without a key nothing can be verified, so this says null even with a
        // token installed.
        val token = store.get(TOKEN_KEY) ?: return null
        // Re-verified on every call; nothing parsed is cached.
        return LicenseToken.parse(token, key, owner)
    }

    private companion object {
        /**
         * Renaming this key orphans any token already in the store.
         */
        const val TOKEN_KEY = "license_token"
    }
}
