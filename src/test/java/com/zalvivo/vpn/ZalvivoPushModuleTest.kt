package com.zalvivo.vpn

import com.zalvivo.vpn.example.JsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZalvivoPushModuleTest {
    @Test
    fun pushOnOffLasts() {
        val host = JsHost()
        assertEquals("resolved true", host.call("ZalvivoPush.isPushEnabled").toString())
        assertEquals("resolved true", host.call("ZalvivoPush.setPushEnabled", "[false]").toString())
        assertEquals("resolved false", host.call("ZalvivoPush.isPushEnabled").toString())
    }
}
