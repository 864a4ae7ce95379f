/*
 * Exposes three string checks to JavaScript, and each resolves its promise with the Boolean
 * returned by a native function.
 */
package com.zalvivo.vpn

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ZalvivoGuardModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ZalvivoGuard"

    @ReactMethod
    fun validateClientId(value: String, promise: Promise) {
        // The promise resolves with the native result as is, and the method adds no rejection path
        // of its own.
        promise.resolve(nativeValidateClientId(value))
    }

    @ReactMethod
    fun validateDeviceKey(value: String, promise: Promise) {
        promise.resolve(nativeValidateDeviceKey(value))
    }

    @ReactMethod
    fun validateSubscriptionPath(value: String, promise: Promise) {
        promise.resolve(nativeValidateSubscriptionPath(value))
    }

    private external fun nativeValidateClientId(value: String): Boolean
    private external fun nativeValidateDeviceKey(value: String): Boolean
    private external fun nativeValidateSubscriptionPath(value: String): Boolean

    companion object {
        init {
            // The library loads when the class is first initialized, which happens before any
            // external function can be called.
            System.loadLibrary("zalvivo_guard")
        }
    }
}
