/*
 * Registers the app's VPN, guard and push native modules with React Native and exposes no custom
 * view managers.
 */
package app.vpn.core

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.zalvivo.vpn.ZalvivoGuardModule
import com.zalvivo.vpn.ZalvivoPushModule
import com.zalvivo.vpn.ZalvivoVpnModule

class VpnReactPackage : ReactPackage {
    /**
     * Each call builds new module instances bound to the given React context.
     */
    override fun createNativeModules(
        reactContext: ReactApplicationContext,
    ): List<NativeModule> = listOf(
        ZalvivoVpnModule(reactContext),
        ZalvivoGuardModule(reactContext),
        ZalvivoPushModule(reactContext),
    )

    override fun createViewManagers(
        reactContext: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
