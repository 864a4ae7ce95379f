/*
 * Checks ZalvivoVpnModule's device info, app lists and link-opening calls through a JsHost, which
 * calls module methods by name with a JSON argument array and keeps the activities they start.
 * Each test installs fake apps under a package name, a label and tags such as browser, launcher or
 * tg. It then compares either the listed packages or the activity that was started. The helper
 * packages turns a listing into packageName/label pairs, and opened turns each started activity
 * into "package data". Build fields are changed by reflection, so the @After method writes them
 * back after every test.
 */
package com.zalvivo.vpn

import android.content.Intent
import android.os.Build
import app.vpn.core.VendorCompat
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.zalvivo.vpn.example.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ZalvivoVpnModuleLinksTest {
    private val host = JsHost()

    /**
     * The list keeps the module's order, so the assertions also check sorting. Each element must
     * be a map with packageName and label.
     */
    private fun packages(method: String) =
        (host.call("ZalvivoVpn.$method").value as JavaOnlyArray).toArrayList().map { (it as JavaOnlyMap).getString("packageName") to it.getString("label") }

    /**
     * A started intent with no explicit package shows as "null", as in the Telegram fallback case.
     */
    private fun opened(): List<String> = host.startedActivities().map { "${it.`package`} ${it.dataString}" }

    /**
     * Tests that change SDK_INT or MANUFACTURER leave them set, so every test ends by putting back
     * 35 and robolectric, the values deviceInfoAndVendorRule expects at its start.
     */
    @After
    fun restoreBuild() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "robolectric")
    }

    @Test
    fun deviceInfoAndVendorRule() {
        val info = host.call("ZalvivoVpn.getDeviceInfo").value as JavaOnlyMap
        assertEquals(35, info.getInt("apiLevel"))
        assertFalse(info.getBoolean("needsPerAppVpn"))
        // SDK 31 gives true and SDK 32 gives false for the same maker, which pins the top of the
        // API range the rule covers.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 31)
        assertTrue(VendorCompat.needsVendorWorkaround())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        assertFalse(VendorCompat.needsVendorWorkaround())
    }

    @Test
    fun browserAndAppListsAreDedupedSortedAndExcludeSelf() {
        host.installApp("org.zeta", "zeta browser", "browser", "launcher")
        host.installApp("org.alpha", "Alpha", "browser")
        host.installApp("org.blank", "", "browser")
        host.installApp("com.zalvivo.vpn", "Self", "browser")
        // Self is dropped, the empty label falls back to the package name, and org.zeta appears
        // once although it has two tags.
        assertEquals(listOf("org.alpha" to "Alpha", "org.blank" to "org.blank", "org.zeta" to "zeta browser"), packages("getInstalledBrowsers"))
        // Only org.zeta has the launcher tag, so it is the only launchable app.
        assertEquals(listOf("org.zeta" to "zeta browser"), packages("getLaunchableApps"))
    }

    @Test
    fun dedicatedBrowserOrUrlFallback() {
        assertEquals(false, host.call("ZalvivoVpn.openZalvivoBrowser", """["https://example.test/get"]""").value)
        // Without the dedicated browser the call answers false and still opens the URL as a plain
        // ACTION_VIEW. Calling single() again at the next check, after this start, shows
        // startedActivities reports only starts that were not read before.
        assertEquals(Intent.ACTION_VIEW to "https://example.test/get", host.startedActivities().single().let { it.action to it.dataString })
        host.installApp("ru.viveca.miatek.browser", "Browser", "launcher")
        assertEquals(true, host.call("ZalvivoVpn.openZalvivoBrowser", """["https://example.test/get"]""").value)
        assertEquals("ru.viveca.miatek.browser", host.startedActivities().single().`package`)
    }

    @Test
    fun telegramTriesClientsThenAnyHandler() {
        // With nothing installed there is neither a Telegram client nor any app for the t.me link.
        assertEquals("rejected NO_HANDLER: Telegram is not installed", host.call("ZalvivoVpn.openTelegramBot", """["@bot","a b"]""").toString())
        host.installApp("org.other", "Other", "browser")
        assertEquals(true, host.call("ZalvivoVpn.openTelegramBot", """["@bot","a b"]""").value)
        // The "@" is stripped, the space in the start value becomes %20, and no package is set, so
        // any handler may take it.
        assertEquals(listOf("null https://t.me/bot?start=a%20b"), opened())
        host.installApp("org.telegram.messenger.web", "Telegram", "tg")
        assertEquals(true, host.call("ZalvivoVpn.openTelegramBot", """[" ",""]""").value)
        assertEquals(listOf("org.telegram.messenger.web tg://resolve?domain=example_helper"), opened())
    }

    @Test
    fun externalUrlPrefersListedBrowsersAndParsesIntentLinks() {
        // The blank URL is rejected before any handler lookup.
        assertEquals("rejected INVALID_URL: URL is empty", host.call("ZalvivoVpn.openExternalUrl", """[" "]""").toString())
        assertEquals("rejected NO_HANDLER: No app can handle URL", host.call("ZalvivoVpn.openExternalUrl", """["https://example.test"]""").toString())
        host.installApp("org.other", "Other", "browser")
        host.installApp("org.mozilla.firefox", "Firefox", "browser")
        host.installApp("com.opera.browser", "Opera", "browser")
        host.call("ZalvivoVpn.openExternalUrl", """["https://example.test/a"]""")
        // Firefox is chosen although org.other was installed first and Opera last, so the choice
        // does not follow install order.
        assertEquals(listOf("org.mozilla.firefox https://example.test/a"), opened())
        host.call("ZalvivoVpn.openExternalUrl", """["intent://example.test/b#Intent;scheme=myapp;S.browser_fallback_url=https%3A%2F%2Fexample.test%2Ffallback;end"]""")
        // The percent-encoded S.browser_fallback_url is decoded and opened instead of the intent
        // link.
        assertEquals(listOf("org.mozilla.firefox https://example.test/fallback"), opened())
        host.call("ZalvivoVpn.openExternalUrl", """["intent://example.test/c#Intent;scheme=myapp;end"]""")
        // With no fallback, the link is rebuilt as https from its host and path, and the
        // scheme=myapp part is dropped.
        assertEquals(listOf("org.mozilla.firefox https://example.test/c"), opened())
    }
}
