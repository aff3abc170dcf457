/*
 * Checks how the server address resolves: with no stored override, or with a blank one, current()
 * returns the built-in default. A stored override comes back trimmed of its surrounding spaces and
 * its trailing slashes.
 */
package com.zallavan.detect.auth

import com.zallavan.detect.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerAddressTest {
    @Test fun resolvesTheStoredOverrideElseTheDefault() = runBlocking {
        val address = app.container.serverAddress
        assertEquals("https://app.example", address.current())
        address.override("  http://127.0.0.1:8080//  ")
        assertEquals("http://127.0.0.1:8080", address.current())
        // A blank override counts as none, so the default comes back.
        address.override("   ")
        assertEquals("https://app.example", address.current())
        address.override("http://10.0.2.2:9000/")
        assertEquals("http://10.0.2.2:9000", address.current())
        address.override(null)
        assertEquals("https://app.example", address.current())
    }
}
