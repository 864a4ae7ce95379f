/*
 * Runs ZalvivoGuard's validators through JsHost. A client ID needs the UUID groups 8-4-4-4-12 of
 * hex digits, with upper or lower case. A device key needs 16 to 128 characters from letters,
 * digits, '_' and '-'. A subscription path must start with '/', be at most 256 characters long and
 * contain no "..", "//" or '?'.
 */
package com.zalvivo.vpn

import com.zalvivo.vpn.example.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZalvivoGuardModuleTest {
    private val host = JsHost()

    /**
     * Passes one string argument and returns only the resolved value; a rejection yields null,
     * which fails the boolean assertions.
     */
    private fun check(method: String, value: String) =
        host.call("ZalvivoGuard.$method", JSONArray(listOf(value)).toString()).value

    @Test
    fun validatesThroughTheNativeLibrary() {
        assertEquals(true, check("validateClientId", "123e4567-E89B-12d3-a456-426614174000"))
        assertEquals(false, check("validateClientId", "not-a-uuid"))
    }

    @Test
    fun clientIdNeedsUuidShape() {
        // Group sizes 12-4-4-13 are rejected even though the characters are hex and the length is
        // close to a UUID's.
        assertEquals(false, check("validateClientId", "123e4567e89b-12d3-a456-4266141740000"))
        assertEquals(false, check("validateClientId", "123e4567-e89b-12d3-a456-42661417400g"))
        assertEquals(false, check("validateClientId", ""))
    }

    @Test
    fun deviceKeyLengthAndCharacters() {
        assertEquals(true, check("validateDeviceKey", "a".repeat(16)))
        // "Az09_-" repeated 21 times is 126 characters, and "xy" brings the key to the upper bound
        // of 128; the 129-character key below is rejected.
        assertEquals(true, check("validateDeviceKey", "Az09_-".repeat(21) + "xy"))
        assertEquals(false, check("validateDeviceKey", "a".repeat(15)))
        assertEquals(false, check("validateDeviceKey", "a".repeat(129)))
        assertEquals(false, check("validateDeviceKey", "a".repeat(15) + "!"))
    }

    @Test
    fun subscriptionPathRules() {
        assertEquals(true, check("validateSubscriptionPath", "/sub/a.b_c~d-e"))
        // '/' plus 255 characters is 256 in all and is accepted; one more character is rejected.
        assertEquals(true, check("validateSubscriptionPath", "/" + "a".repeat(255)))
        assertEquals(false, check("validateSubscriptionPath", "/" + "a".repeat(256)))
        assertEquals(false, check("validateSubscriptionPath", "sub/x"))
        assertEquals(false, check("validateSubscriptionPath", "/sub/../x"))
        assertEquals(false, check("validateSubscriptionPath", "/sub//x"))
        assertEquals(false, check("validateSubscriptionPath", "/sub?x"))
        assertEquals(false, check("validateSubscriptionPath", ""))
    }
}
