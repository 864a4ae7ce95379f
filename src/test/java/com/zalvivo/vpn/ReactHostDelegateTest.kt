/*
 * Builds a ReactHostDelegateBase from an asset bundle loader, a JSRuntimeFactory over a bare
 * HybridData and a config object that gives a fixed answer for every key. It then checks that
 * handleInstanceException hands the exception to the exceptionHandler lambda. Nothing is loaded or
 * run; the parts only satisfy the constructor.
 */
package com.zalvivo.vpn

import com.facebook.jni.HybridData
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ReactNativeConfig
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostDelegate
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(UnstableReactNativeAPI::class)
@RunWith(RobolectricTestRunner::class)
class ReactHostDelegateTest {
    @Test
    fun instanceErrorsReachTheHandler() {
        // Set by the handler lambda, so the test can see what reached it.
        var handled: Exception? = null
        val delegate: ReactHostDelegate = ReactHostDelegate.ReactHostDelegateBase(
            jsMainModulePath = "index",
            jsBundleLoader = JSBundleLoader.createAssetLoader(RuntimeEnvironment.getApplication(), "assets://index.android.bundle", true),
            jsRuntimeFactory = object : JSRuntimeFactory(HybridData()) {},
            turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder(),
            reactNativeConfig = object : ReactNativeConfig {
                override fun getBool(param: String) = false
                override fun getInt64(param: String) = 0L
                override fun getString(param: String) = ""
                override fun getDouble(param: String) = 0.0
            },
            exceptionHandler = { handled = it },
        )
        val error = IllegalStateException("instance failed")
        delegate.handleInstanceException(error)
        // assertSame requires the very exception object, not a wrapper around it.
        assertSame(error, handled)
    }
}
