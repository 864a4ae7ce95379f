/*
 * Sets up the app-wide React Native host and forwards application lifecycle events to Expo
 * modules. The host runs without developer support, on the old architecture and with Hermes. It
 * loads the autolinked packages plus the app's own VPN package.
 */
package com.zalvivo.vpn

import android.app.Application
import android.content.res.Configuration
import app.vpn.core.AppContextHolder
import app.vpn.core.VpnReactPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> {
          // PackageList gives the autolinked packages, and the app package is appended so its
          // native modules are registered as well.
          val packages = PackageList(this).packages
          packages.add(VpnReactPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        override val isNewArchEnabled: Boolean = false

        override val isHermesEnabled: Boolean = true
      }
  )

  /**
   * This getter has no backing field, so each read builds a host from applicationContext and
   * reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // The context holder is set first, before native libraries load and before Expo modules get
    // the create event.
    AppContextHolder.init(this)
    SoLoader.init(this, false)

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

}
