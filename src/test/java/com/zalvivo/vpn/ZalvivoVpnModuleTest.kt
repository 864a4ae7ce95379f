/*
 * Drives the module's connect, disconnect and clearVpnCache calls with sing-box JSON configs, then
 * reads what reached VpnService.Builder through ShadowVpnServiceBuilder. It also counts the
 * ConnectivityManager callbacks that stand for the default-interface monitor. Results come back
 * from JsHost as "resolved value" or "rejected CODE: message". Both the recorded builder and the
 * InterfaceUpdateNotifier listener are static, so tearDown clears them after each test.
 */
package com.zalvivo.vpn

import app.vpn.core.InterfaceUpdateNotifier
import com.zalvivo.vpn.example.JsHost
import com.zalvivo.vpn.shadows.ShadowVpnServiceBuilder
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ZalvivoVpnModuleTest {
    /**
     * The object is left without its closing brace so each config can append more tun fields and
     * close it. For example, withDns adds exclude_package and then "}".
     */
    private val tun = """{"type":"tun","address":["172.19.0.1/30","fdfe:dcba::1/126"],"mtu":1400,"auto_route":true"""
    private val withDns = """{"dns":{},"inbounds":[$tun,"exclude_package":["com.whatsapp"]}]}"""

    /**
     * Wrapping the config in a JSONArray passes it as one escaped string argument.
     */
    private fun connect(host: JsHost, config: String) = host.call("ZalvivoVpn.connect", JSONArray(listOf(config)).toString())

    /**
     * One registered network callback is what the tests take as the monitor running.
     */
    private fun callbacks(host: JsHost) = shadowOf(host.app.getSystemService(android.net.ConnectivityManager::class.java)).networkCallbacks

    @After
    fun tearDown() {
        InterfaceUpdateNotifier.setListener(null)
        ShadowVpnServiceBuilder.reset()
    }

    @Test
    fun connectOpensTunFromConfigAndStartsMonitor() {
        val host = JsHost()
        // WhatsApp must be installed because the shadow builder looks up each allowed or
        // disallowed package in the PackageManager.
        host.installApp("com.whatsapp", "WhatsApp", "launcher")
        assertEquals("resolved true", connect(host, withDns).toString())
        val builder = ShadowVpnServiceBuilder.established!!
        assertEquals(1400, builder.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba::1/126"), builder.addresses)
        // No route_address is given, so a single IPv4 default route is expected, even though an
        // IPv6 address is set.
        assertEquals(listOf("0.0.0.0/0"), builder.routes)
        assertEquals(listOf("172.19.0.1"), builder.dnsServers)
        // The module's own package is excluded after the configured ones.
        assertEquals(listOf("com.whatsapp", "com.zalvivo.vpn"), builder.disallowedApps)
        assertEquals(1, callbacks(host).size)
    }

    @Test
    fun includeListWinsAndGivenRoutesReplaceDefaultWithoutDns() {
        val host = JsHost()
        host.installApp("com.whatsapp", "WhatsApp", "launcher")
        // The builder refuses to mix allowed and disallowed apps, so include_package wins and the
        // uninstalled com.other is never added. There is no dns key, so no DNS servers are added.
        val config = """{"inbounds":[$tun,"route_address":["10.0.0.0/8","fd00::/8"],"include_package":["com.whatsapp"],"exclude_package":["com.other"]}]}"""
        assertEquals("resolved true", connect(host, config).toString())
        val builder = ShadowVpnServiceBuilder.established!!
        assertEquals(listOf("10.0.0.0/8", "fd00::/8"), builder.routes)
        assertEquals(emptyList<String>(), builder.dnsServers)
        assertEquals(listOf("com.whatsapp"), builder.allowedApps)
        assertEquals(emptyList<String>(), builder.disallowedApps)
    }

    @Test
    fun consentDeniedOrWithoutActivityRejects() {
        assertEquals("rejected VPN_PERMISSION_DENIED: Android VPN permission was denied", connect(JsHost(grantVpnConsent = false), withDns).toString())
        val host = JsHost()
        // After the host is destroyed there is no current activity to ask for VPN consent.
        host.context.onHostDestroy()
        assertEquals("rejected NO_ACTIVITY: Current Android activity is not available", connect(host, withDns).toString())
    }

    @Test
    fun startFailureRejectsAndTearsDown() {
        // A null prepare result means consent is already held, so the run reaches the config
        // itself.
        ShadowVpnService.setPrepareResult(null)
        val host = JsHost()
        val bad = connect(host, "{bad")
        assertEquals("VPN_START_FAILED", bad.code)
        // The message is only checked for being non-blank, because its text comes from parsing
        // "{bad".
        assertTrue(bad.message!!.isNotBlank())
        assertNull(host.vpnService)
        // A blank config is rejected by its own check with a fixed message.
        assertEquals("rejected VPN_START_FAILED: empty sing-box config", connect(host, "  ").toString())
    }

    @Test
    fun disconnectStopsServiceAndMonitor() {
        val host = JsHost()
        connect(host, withDns)
        assertEquals("resolved true", host.call("ZalvivoVpn.disconnect").toString())
        assertNull(host.vpnService)
        assertEquals(0, callbacks(host).size)
    }

    @Test
    fun clearVpnCacheRemovesEngineFilesOnly() {
        val host = JsHost()
        connect(host, withDns)
        // Engine leftovers are planted in all three app storage roots: box and box-vN directories
        // with a child, the cache.db files, and two files that look similar (keep.txt and
        // box.txt).
        val roots = listOf(host.app.filesDir, host.app.cacheDir, host.app.getExternalFilesDir(null)!!)
        for (root in roots) {
            listOf("box", "box-v2", "box-v4", "box-v9").forEach { File(root, "$it/sub").mkdirs() }
            listOf("cache.db", "cache.db.tmp", "keep.txt", "box.txt").forEach { File(root, it).writeText("x") }
        }
        assertEquals("resolved true", host.call("ZalvivoVpn.clearVpnCache").toString())
        assertNull(host.vpnService)
        for (root in roots) {
            // Only the planted names are compared, so other files in the roots do not matter.
            // box.txt survives, which shows the match is not a plain "box" prefix.
            assertEquals(listOf("box.txt", "keep.txt"), root.list()!!.filter { it.startsWith("box") || it.startsWith("cache") || it == "keep.txt" }.sorted())
        }
    }
}
