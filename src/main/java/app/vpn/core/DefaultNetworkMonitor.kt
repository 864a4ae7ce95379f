/*
 * Tracks the device's non-VPN underlying network and passes each change to keyed listeners. The
 * first addListener registers one ConnectivityManager callback, and removing the last listener
 * clears the tracked network and unregisters it. The callback stores the network in currentNetwork
 * on onAvailable, notifies again when that network's capabilities change, and sends null when it
 * is lost. Listeners run in insertion order and get either the network or null.
 */
package app.vpn.core

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

object DefaultNetworkMonitor {

    /**
     * Keyed so one owner can replace or remove its own listener; putting an existing key swaps the
     * lambda but keeps the key's original position.
     */
    private val listeners = linkedMapOf<Any, (Network?) -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last non-VPN network reported by onAvailable; it is reset to null when that network is
     * lost or the last listener is removed.
     */
    private var currentNetwork: Network? = null
    private var registered = false

    private val request = NetworkRequest.Builder().apply {
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        // On API 23 the request must not require validation or exclude captive portals.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        }
    }.build()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A VPN network, such as this app's own tunnel, is never stored; if its capabilities
            // can't be read, isVpnNetwork returns false and the network is accepted.
            if (isVpnNetwork(network)) return
            currentNetwork = network
            dispatchToListeners(network)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            // Only the tracked network triggers a dispatch, so capability updates for other
            // networks are ignored.
            if (currentNetwork == network) {
                dispatchToListeners(network)
            }
        }

        override fun onLost(network: Network) {
            // Losing some other network leaves currentNetwork unchanged and notifies no one.
            if (currentNetwork == network) {
                currentNetwork = null
                dispatchToListeners(null)
            }
        }
    }

    /**
     * Throws IllegalStateException when ActiveNetworkProvider yields null.
     */
    fun requireNetwork(): Network =
        ActiveNetworkProvider.getNetwork() ?: throw IllegalStateException("missing underlying network")

    private fun isVpnNetwork(network: Network): Boolean {
        val capabilities = AppContextHolder.getConnectivityManager().getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun dispatchToListeners(network: Network?) {
        listeners.values.forEach { it(network) }
    }

    private fun registerCallback() {
        if (registered) return
        val cm = AppContextHolder.getConnectivityManager()
        // S and later use a best-matching callback, P to R request the network, O and N follow the
        // default network (N without the main-looper handler), and older levels request the
        // network with the relaxed request above.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                cm.registerBestMatchingNetworkCallback(request, networkCallback, handler)

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                cm.requestNetwork(request, networkCallback, handler)

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                cm.registerDefaultNetworkCallback(networkCallback, handler)

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                cm.registerDefaultNetworkCallback(networkCallback)

            else -> cm.requestNetwork(request, networkCallback)
        }
        registered = true
    }

    private fun unregisterCallback() {
        if (!registered) return
        // Any failure to unregister is swallowed, and registered is still reset so the next
        // addListener registers again.
        runCatching {
            AppContextHolder.getConnectivityManager().unregisterNetworkCallback(networkCallback)
        }
        registered = false
    }

    fun addListener(key: Any, listener: (Network?) -> Unit) {
        listeners[key] = listener
        if (!registered) {
            registerCallback()
        }
        // The new listener is called right away with the tracked network, or with
        // ActiveNetworkProvider's network before any callback has fired.
        listener(currentNetwork ?: ActiveNetworkProvider.getNetwork())
    }

    fun removeListener(key: Any) {
        listeners.remove(key)
        // An empty map stops monitoring and drops the stale network, so a later addListener starts
        // fresh.
        if (listeners.isEmpty()) {
            currentNetwork = null
            unregisterCallback()
        }
    }
}
