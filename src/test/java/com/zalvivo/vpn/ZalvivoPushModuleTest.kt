/*
 * Tests the ZalvivoPush module together with ZalvivoFirebaseMessagingService, which share the
 * "zalvivo_push_prefs" preferences. A push switch or token stored by one is therefore seen by the
 * other. The messaging service is created directly by Robolectric, and shown notifications are
 * read through JsHost as title and text pairs.
 */
package com.zalvivo.vpn

import android.Manifest
import android.app.Notification
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.zalvivo.vpn.example.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZalvivoPushModuleTest {
    private val host = JsHost()
    private val prefs = host.app.getSharedPreferences("zalvivo_push_prefs", Context.MODE_PRIVATE)
    private val messaging = Robolectric.buildService(ZalvivoFirebaseMessagingService::class.java).create().get()

    /**
     * Builds the raw Bundle. As in Firebase's wire form, "gcm.n."-prefixed keys form the
     * notification part and plain keys form the data.
     */
    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } })

    private fun shown() = host.notifications().map {
        it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun pushOnOffLasts() {
        // Push is on by default, and setPushEnabled resolves true even when it turns push off.
        assertEquals("resolved true", host.call("ZalvivoPush.isPushEnabled").toString())
        assertEquals("resolved true", host.call("ZalvivoPush.setPushEnabled", "[false]").toString())
        assertEquals("resolved false", host.call("ZalvivoPush.isPushEnabled").toString())
    }

    @Test
    fun tokenFallsBackToOneStableLocalToken() {
        // With no stored token, the module makes a token with the "android-local-" prefix and
        // returns the same one on later calls.
        val first = host.call("ZalvivoPush.getDevicePushToken").value as String
        assertTrue(first.startsWith("android-local-"))
        assertEquals(first, host.call("ZalvivoPush.getDevicePushToken").value)
    }

    @Test
    fun storedTokenWinsAndNewTokenIsStored() {
        // commit() writes synchronously, so both keys are stored before the module reads them.
        prefs.edit().putString("fcm_token", "android-local-old").putString("device_push_token", "android-local-old").commit()
        assertEquals("android-local-old", host.call("ZalvivoPush.getDevicePushToken").value)
        // onNewToken overwrites device_push_token, and the next getDevicePushToken returns the new
        // value.
        messaging.onNewToken("real-token")
        assertEquals("real-token", prefs.getString("device_push_token", null))
        assertEquals("real-token", host.call("ZalvivoPush.getDevicePushToken").value)
    }

    @Test
    fun requestPermissionBranches() {
        // Without the POST_NOTIFICATIONS grant the call resolves false and asks the activity for
        // that permission with request code 9103; once it is granted, the call resolves true.
        assertEquals(false, host.call("ZalvivoPush.requestPermission").value)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(9103, shadowOf(host.activity).lastRequestedPermission.requestCode)
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, host.call("ZalvivoPush.requestPermission").value)
    }

    @Test
    fun localNotificationOpensAppWithLink() {
        // The link becomes the data of an intent for MainActivity on channel "zalvivo_push"; an
        // empty link, further below, leaves the intent without data.
        assertEquals("resolved true", host.call("ZalvivoPush.showLocalNotification", """["Renew","Ends soon","https://example.test/pay"]""").toString())
        val notification = host.notifications().single()
        assertEquals("zalvivo_push", notification.channelId)
        assertEquals("Renew" to "Ends soon", shown().single())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.test/pay", intent.dataString)
        host.call("ZalvivoPush.showLocalNotification", """["Plain","No link",""]""")
        assertNull(shadowOf(host.notifications().first { it != notification }.contentIntent).savedIntent.data)
    }

    @Test
    fun incomingMessageFallbacksAndPushOff() {
        // The notification part's title and body win over the data title. Data alone is used when
        // there is no notification part, a body alone gets the title "Example VPN", and an empty
        // title and body show nothing, which leaves three notifications. toSet ignores their
        // order.
        messaging.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "N title", "gcm.n.body" to "N body", "title" to "D title"))
        messaging.onMessageReceived(message("title" to "D title", "body" to "D body"))
        messaging.onMessageReceived(message("body" to "only body"))
        messaging.onMessageReceived(message("title" to "", "body" to ""))
        assertEquals(
            setOf("N title" to "N body", "D title" to "D body", "Example VPN" to "only body"),
            shown().toSet(),
        )
        // With push off, both the incoming message and the local notification are suppressed,
        // although showLocalNotification still resolves true.
        host.call("ZalvivoPush.setPushEnabled", "[false]")
        messaging.onMessageReceived(message("title" to "off", "body" to "off"))
        assertEquals("resolved true", host.call("ZalvivoPush.showLocalNotification", """["off","off",null]""").toString())
        assertNotEquals(true, shown().any { it.first == "off" })
    }
}
