/*
 * Lets JavaScript read a push token, query and toggle the push setting, request notification
 * permission and show a notification. Tokens are shared with the messaging service through one
 * preferences file. The enabled flag lives in NotificationHelper, which the service also checks
 * before it shows anything.
 */
package com.zalvivo.vpn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.vpn.core.NotificationHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID

class ZalvivoPushModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ZalvivoPush"

    @ReactMethod
    fun getDevicePushToken(promise: Promise) {
        val prefs = reactContext.getSharedPreferences("zalvivo_push_prefs", Context.MODE_PRIVATE)
        // fcm_token is preferred, while device_push_token may hold either a real token or a
        // locally generated one.
        val cached = prefs.getString("fcm_token", null) ?: prefs.getString("device_push_token", null)
        // A cached local fallback is not returned here, so each call retries Firebase until a real
        // token arrives.
        if (!cached.isNullOrBlank() && !cached.startsWith("android-local-")) {
            promise.resolve(cached)
            return
        }
        try {
            // Tasks.await blocks this thread until Firebase answers and throws on failure. The
            // catch turns that failure into the fallback path.
            val token = Tasks.await(FirebaseMessaging.getInstance().token)
            if (!token.isNullOrBlank()) {
                prefs.edit()
                    .putString("fcm_token", token)
                    .putString("device_push_token", token)
                    .apply()
                promise.resolve(token)
                return
            }
        } catch (e: Exception) {
            // Fall back to a locally generated token below.
        }
        // Only device_push_token is read and written here, and fcm_token stays empty. For example,
        // a first failed call stores android-local-<uuid>, and later failed calls return that same
        // value.
        var fallback = prefs.getString("device_push_token", null)
        if (fallback.isNullOrBlank()) {
            fallback = "android-local-${UUID.randomUUID()}"
            prefs.edit().putString("device_push_token", fallback).apply()
        }
        promise.resolve(fallback)
    }

    @ReactMethod
    fun isPushEnabled(promise: Promise) {
        promise.resolve(NotificationHelper.isPushEnabled(reactContext))
    }

    @ReactMethod
    fun setPushEnabled(enabled: Boolean, promise: Promise) {
        NotificationHelper.setPushEnabled(reactContext, enabled)
        // Resolves true once the helper has stored the setting.
        promise.resolve(true)
    }

    @ReactMethod
    fun requestPermission(promise: Promise) {
        // Below Android 13 notifications need no runtime permission, so the method resolves true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                reactContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                val activity = currentActivity
                if (activity != null) {
                    // The dialog is shown without waiting for the answer, and with no activity
                    // nothing is shown. Either way the promise resolves false, so callers must
                    // check again later.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        9103,
                    )
                }
                promise.resolve(false)
                return
            }
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun showLocalNotification(
        title: String,
        body: String,
        linkUrl: String?,
        promise: Promise,
    ) {
        try {
            // Any exception from the helper becomes a rejection with code PUSH_NOTIFY_ERROR rather
            // than escaping the bridge call.
            NotificationHelper.showNotification(reactContext, title, body, linkUrl)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PUSH_NOTIFY_ERROR", e.message, e)
        }
    }
}
