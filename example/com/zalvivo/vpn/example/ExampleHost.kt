// The README's example host: starts the app under Robolectric and plays the JS side, calling the
// native modules given in -Dcalls and printing how each promise settled. Settings: -Dconsent=deny
// answers the VPN consent dialog with a refusal; -Dapps='pkg:Label:kind+kind, ...' adds apps to
// the package manager (kinds: launcher, browser, tg).
package com.zalvivo.vpn.example

import android.app.Notification
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.zalvivo.vpn.ZalvivoFirebaseMessagingService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = JsHost(grantVpnConsent = System.getProperty("consent") != "deny")
        System.getProperty("apps").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach {
            val (pkg, label, kinds) = "$it::".split(':')
            host.installApp(pkg, label, *kinds.split('+').toTypedArray())
        }
        val messaging = Robolectric.buildService(ZalvivoFirebaseMessagingService::class.java).create().get()
        for (step in steps(System.getProperty("calls").orEmpty())) {
            val (verb, rest) = step.substringBefore(' ') to step.substringAfter(' ', "").trim()
            when (verb) {
                "push" -> messaging.onMessageReceived(remoteMessage(JSONObject(rest)))
                "token" -> messaging.onNewToken(rest)
                else -> println("$verb ${rest.ifEmpty { "[]" }} -> ${host.call(verb, rest.ifEmpty { "[]" })}")
            }
            host.playAndroid()
        }
        host.startedActivities().forEach { println("activity started: ${it.action ?: it.component?.className} ${it.data} ${it.`package` ?: ""}") }
        host.notifications().forEach {
            val extras = it.extras
            println("notification: [${it.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    /** Firebase's wire form: title and body in the notification part, the other keys as data. */
    private fun remoteMessage(json: JSONObject) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        json.keys().forEach { key ->
            when (key) {
                "title", "body" -> putString("gcm.n.$key", json.getString(key))
                else -> putString(key, json.getString(key))
            }
        }
    })

    /** Splits on ';' outside JSON strings and brackets. */
    private fun steps(calls: String): List<String> {
        val steps = mutableListOf<String>()
        var depth = 0
        var quoted = false
        var start = 0
        calls.forEachIndexed { i, c ->
            when {
                c == '"' && (i == 0 || calls[i - 1] != '\\') -> quoted = !quoted
                quoted -> Unit
                c == '[' || c == '{' -> depth++
                c == ']' || c == '}' -> depth--
                c == ';' && depth == 0 -> steps += calls.substring(start, i).also { start = i + 1 }
            }
        }
        steps += calls.substring(start)
        return steps.map(String::trim).filter(String::isNotEmpty)
    }
}
