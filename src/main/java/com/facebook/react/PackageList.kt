package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The package list that React Native's autolinking writes during an app build. The app links no
 * other native library, so it holds React Native's own MainReactPackage alone.
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
    val packages: MutableList<ReactPackage>
        get() = mutableListOf(MainReactPackage())
}
