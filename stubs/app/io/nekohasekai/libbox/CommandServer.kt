// Stand-in for libbox's command server and the interfaces the platform implements. It does not
// run the sing-box core: it reads the config's tun inbound, asks the platform for the TUN device
// and follows the default interface, as the engine does when a service starts.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun clearDNSCache()
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun connectSSHAgent(): Int
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun getInterfaces(): NetworkInterfaceIterator
    fun includeAllNetworks(): Boolean
    fun localDNSTransport(): LocalDNSTransport?
    fun lookupSFTPServer(): String
    fun lookupUser(username: String): PlatformUser
    fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession
    fun openTun(options: TunOptions): Int
    fun readSystemSSHHostKey(): String
    fun readWIFIState(): WIFIState?
    fun registerMyInterface(name: String)
    fun sendNotification(notification: Notification)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun tailscaleHostname(): String
    fun triggerNativeCrash()
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun usePlatformShell(): Boolean
    fun useProcFS(): Boolean
    fun checkPlatformShell()
}

class CommandServer(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var started = false
    private var monitor: DefaultInterface? = null

    /** Keeps the default interface that the platform last reported. */
    private class DefaultInterface : InterfaceUpdateListener {
        var name = ""
        var index = -1

        override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
            this.name = name
            this.index = index
        }
    }

    /**
     * Here start() only sets a flag. libbox's command server starts listening for command clients.
     */
    fun start() {
        started = true
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server is not started" }
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map(inbounds::getJSONObject)
            .firstOrNull { it.optString("type") == "tun" } ?: return
        val (inet6Addresses, inet4Addresses) = prefixes(tun.optJSONArray("address")).partition { ':' in it.address() }
        val (inet6Routes, inet4Routes) = prefixes(tun.optJSONArray("route_address")).partition { ':' in it.address() }
        val dnsEnabled = root.has("dns")
        platform.openTun(
            TunOptions(
                mtu = tun.optInt("mtu", 9000),
                autoRoute = tun.optBoolean("auto_route", false),
                dnsMode = StringBox(if (dnsEnabled) "hijack" else "disabled"),
                inet4Addresses = inet4Addresses,
                inet6Addresses = inet6Addresses,
                inet4Routes = inet4Routes,
                inet6Routes = inet6Routes,
                dnsServers = if (dnsEnabled) listOfNotNull(inet4Addresses.firstOrNull()?.address()) else emptyList(),
                includePackages = strings(tun.optJSONArray("include_package")),
                excludePackages = strings(tun.optJSONArray("exclude_package")),
            ),
        )
        if (monitor == null) {
            monitor = DefaultInterface().also(platform::startDefaultInterfaceMonitor)
        }
    }

    fun closeService() {
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
    }

    fun close() {
        closeService()
        started = false
    }

    private fun strings(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    private fun prefixes(array: JSONArray?): List<RoutePrefix> =
        strings(array).map { cidr ->
            val address = cidr.substringBefore('/')
            val bits = if (address.contains(':')) 128 else 32
            RoutePrefix(address, cidr.substringAfter('/', "$bits").toInt())
        }
}
