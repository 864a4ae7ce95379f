/*
 * Turns the start result sent back by the VPN service into the outcome of one React Native
 * promise: RESULT_STARTED resolves it with true, and any other code rejects it with the service's
 * error message or a default text.
 */
package com.zalvivo.vpn

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.facebook.react.bridge.Promise

class StartResultReceiver(
    private val promise: Promise,
    handler: Handler
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == ZalvivoVpnService.RESULT_STARTED) {
            promise.resolve(true)
        } else {
            val message = resultData?.getString(ZalvivoVpnService.EXTRA_ERROR_MESSAGE)
                ?: "VPN engine did not start"
            promise.reject("VPN_START_FAILED", message)
        }
    }
}
