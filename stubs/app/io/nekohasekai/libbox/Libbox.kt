// Stand-in for sing-box's libbox (the Go engine, not served): the types and members that
// ZalvivoVpnService and InterfaceUpdateNotifier use, doing just enough for the service to run.
package io.nekohasekai.libbox

import org.json.JSONObject

object Libbox {
    const val InterfaceTypeWIFI = 0
    const val InterfaceTypeCellular = 1
    const val InterfaceTypeEthernet = 2
    const val InterfaceTypeOther = 3

    @JvmStatic
    fun setup(options: SetupOptions) = Unit

    @JvmStatic
    fun setLocale(locale: String) = Unit

    /**
     * A config has to be one JSON object; the parser's message is thrown otherwise.
     */
    @JvmStatic
    fun checkConfig(config: String) {
        JSONObject(config)
    }
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
    var debug = false
    var crashReportSource = ""
}

class OverrideOptions

class StringBox(val value: String)

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

interface StringIterator {
    fun hasNext(): Boolean
    fun len(): Int
    fun next(): String
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var index = 0
    var mtu = 0
    var name = ""
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var type = Libbox.InterfaceTypeOther
    var metered = false
    var flags = 0
}

class ConnectionOwner {
    var userId = -1
    var userName = ""
}

class SystemProxyStatus {
    var available = false
    var enabled = false
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface NeighborUpdateListener

interface LocalDNSTransport

interface PlatformUser

interface ShellSession

class Notification

class WIFIState
