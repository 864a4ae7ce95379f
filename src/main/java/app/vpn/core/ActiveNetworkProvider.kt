package app.vpn.core

import android.net.Network
import android.net.NetworkCapabilities

object ActiveNetworkProvider {

    /**
     * The underlying network: the active one unless it is a VPN, else the first network with
     * internet access and no VPN transport, else null.
     */
    fun getNetwork(): Network? {
        val cm = AppContextHolder.getConnectivityManager()
        val active = cm.activeNetwork
        if (active != null &&
            cm.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true
        ) {
            return active
        }
        return cm.allNetworks.firstOrNull { network ->
            val capabilities = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }
}
