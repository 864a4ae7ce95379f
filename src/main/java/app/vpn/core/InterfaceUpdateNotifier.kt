/*
 * Forwards default-network changes from DefaultNetworkMonitor to one libbox
 * InterfaceUpdateListener as an interface name and index. Setting a listener subscribes under a
 * fixed key, and setting null unsubscribes, which stops the monitor when no other listeners
 * remain.
 */
package app.vpn.core

import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

object InterfaceUpdateNotifier {

    private var listener: InterfaceUpdateListener? = null
    private val listenerKey = Any()

    private fun updateInterface(network: android.net.Network?) {
        val currentListener = listener ?: return
        if (network == null) {
            // A lost network is reported as no interface, with index -1.
            currentListener.updateDefaultInterface("", -1, false, false)
            return
        }
        // Nothing is reported when the link properties or the interface name are missing.
        val linkProperties = AppContextHolder.getConnectivityManager().getLinkProperties(network) ?: return
        val name = linkProperties.interfaceName ?: return
        // Up to 10 attempts, 100 ms apart, while the lookup throws.
        repeat(10) {
            try {
                val iface = NetworkInterface.getByName(name)
                if (iface != null) {
                    currentListener.updateDefaultInterface(name, iface.index, false, false)
                }
                // Returns after the first lookup that does not throw, even if it found no
                // interface, so only exceptions are retried; after ten throws (about one second)
                // nothing is reported.
                return
            } catch (_: Exception) {
                Thread.sleep(100)
            }
        }
    }

    fun setListener(listener: InterfaceUpdateListener?) {
        this.listener = listener
        if (listener == null) {
            DefaultNetworkMonitor.removeListener(listenerKey)
        } else {
            DefaultNetworkMonitor.addListener(listenerKey) { network ->
                updateInterface(network)
            }
        }
    }
}
