/*
 * Checks that app start registers the MainApplication instance in AppContextHolder, and that the
 * host's packages are MainReactPackage then VpnReactPackage.
 */
package com.zalvivo.vpn

import app.vpn.core.AppContextHolder
import app.vpn.core.VpnReactPackage
import com.facebook.react.shell.MainReactPackage
import com.zalvivo.vpn.example.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun appStartJoinsContextHolderAndPackages() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainApplication::class.java, app.javaClass)
        assertSame(app, AppContextHolder.app)

        val host = JsHost()
        // The order matters: the next assertion takes index 1 as VpnReactPackage and expects its
        // three modules in the order ZalvivoVpn, ZalvivoGuard, ZalvivoPush.
        assertEquals(listOf(MainReactPackage::class.java, VpnReactPackage::class.java), host.packages.map { it.javaClass })
        assertEquals(
            listOf("ZalvivoVpn", "ZalvivoGuard", "ZalvivoPush"),
            host.packages[1].createNativeModules(host.context).map { it.name },
        )
    }
}
