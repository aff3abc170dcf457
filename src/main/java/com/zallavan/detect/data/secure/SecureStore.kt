package com.zallavan.detect.data.secure

/**
 * Small string secrets (session token, licence token, clock floor) kept encrypted at rest.
 */
interface SecureStore {
    /** The value stored under [key], or null when there is none. */
    suspend fun get(key: String): String?

    suspend fun put(key: String, value: String)

    /** Removes [key]; clearing an absent key does nothing. */
    suspend fun clear(key: String)
}
