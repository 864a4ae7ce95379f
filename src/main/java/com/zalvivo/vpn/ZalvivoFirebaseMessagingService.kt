/*
 * Shows incoming push messages as notifications when the user has push turned on. It also saves
 * each new registration token where the push module reads it.
 */
package com.zalvivo.vpn

import app.vpn.core.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ZalvivoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (!NotificationHelper.isPushEnabled(this)) return
        val notification = message.notification
        // Title and body come from the notification payload first and then from data keys, so
        // data-only messages still display.
        val title = notification?.title ?: message.data["title"] ?: "Example VPN"
        val body = notification?.body ?: message.data["body"] ?: ""
        val deepLink = message.data["linkUrl"]
        // Nothing is shown only when both are blank, for example an empty notification title with
        // no body.
        if (body.isNotBlank() || title.isNotBlank()) {
            NotificationHelper.showNotification(this, title, body, deepLink)
        }
    }

    override fun onNewToken(token: String) {
        // The token is stored under both keys so getDevicePushToken finds a real token and stops
        // returning a local fallback.
        getSharedPreferences("zalvivo_push_prefs", MODE_PRIVATE).edit()
            .putString("fcm_token", token)
            .putString("device_push_token", token)
            .apply()
    }
}
