/*
 * Receives start and stop intents and drives libbox: onStartCommand passes the config to startVpn,
 * which runs the one-time setup in ensureLibboxReady, validates the config, lazily creates a
 * CommandServer and asks it to start or reload the core. The core then calls back into the
 * platform methods, chiefly openTun, which builds the Android VPN interface and returns its
 * descriptor, and getInterfaces and findConnectionOwner, which describe the device's networks and
 * socket owners. vpnInterface, commandServer and libboxReady are the shared state; stopVpn clears
 * the interface listener, closes the core service, command server and TUN descriptor, then stops
 * the service. Start outcomes go back to the caller through a ResultReceiver as RESULT_STARTED or
 * RESULT_ERROR.
 */
package com.zalvivo.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.system.OsConstants
import android.util.Log

import app.vpn.core.AppContextHolder
import app.vpn.core.InterfaceUpdateNotifier

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.IOException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * Android VpnService that runs the embedded sing-box core through libbox.
 *
 * The service acts as libbox's PlatformInterface (TUN setup, interface listing,
 * socket protection) and hosts the CommandServer that starts or reloads the core.
 */
class ZalvivoVpnService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * Descriptor of the current TUN; openTun replaces it and stopVpn closes it, and it is null
     * whenever no tunnel is established.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Created on the first start whose config passes checkConfig and reused for later reloads;
     * stopVpn nulls it, so the next start builds a fresh server.
     */
    private var commandServer: CommandServer? = null
    /**
     * Guards Libbox.setup so it runs once per service instance; stopVpn never resets it, so a
     * restart in the same instance reuses the earlier setup.
     */
    private var libboxReady = false

    /**
     * Adapts a Kotlin iterator to the libbox iterator type that getInterfaces must return.
     */
    private class WrappedNetworkInterfaceIterator(
        private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>,
    ) : io.nekohasekai.libbox.NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    /**
     * Copies every value into a list at construction so len can report the total before iteration;
     * calling next after the last element throws IndexOutOfBoundsException.
     */
    private class ListStringIterator(
        values: Iterator<String>,
    ) : StringIterator {
        private val list = values.asSequence().toList()
        private var index = 0

        override fun hasNext(): Boolean = index < list.size
        override fun len(): Int = list.size
        override fun next(): String = list[index++]
    }

    /**
     * Maps java.net interface state onto Linux IFF_* bits; an up loopback interface, for example,
     * yields IFF_UP | IFF_RUNNING | IFF_LOOPBACK. RUNNING is inferred from isUp and not checked
     * separately.
     */
    private fun buildInterfaceFlags(networkInterface: NetworkInterface): Int {
        var flags = if (networkInterface.isUp) OsConstants.IFF_UP or OsConstants.IFF_RUNNING else 0
        if (networkInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
        if (networkInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
        if (networkInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
        return flags
    }

    /**
     * Must run before any other Libbox call; startVpn calls it ahead of checkConfig.
     */
    private fun ensureLibboxReady() {
        if (libboxReady) return
        val options =
            SetupOptions().also {
                it.basePath = filesDir.path
                // Falls back to the internal files dir when external storage is unavailable
                it.workingPath = getExternalFilesDir(null)?.path ?: filesDir.path
                it.tempPath = cacheDir.path
                it.fixAndroidStack = true
                it.logMaxLines = 1000
                it.debug = true
                it.crashReportSource = "ZalvivoVpnService"
            }
        Libbox.setup(options)

        // A failure to set the locale is ignored so startup continues; a tag such as "en-US" is
        // passed as "en_US".
        runCatching {
            val lang = Locale.getDefault().toLanguageTag().replace("-", "_")
            Libbox.setLocale(lang)
        }
        // Set only after setup returns, so if setup throws, the next start attempts setup again.
        libboxReady = true
    }

    /**
     * API 33 added the typed getParcelableExtra overload; older releases only offer the deprecated
     * untyped call.
     */
    private fun Intent.getResultReceiver(key: String): ResultReceiver? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(key, ResultReceiver::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(key)
        }

    /**
     * A blank or invalid config throws here before any server exists, and the exception reaches
     * the onFailure branch in onStartCommand.
     */
    private fun startVpn(configContent: String) {
        check(configContent.isNotBlank()) { "empty sing-box config" }
        ensureLibboxReady()
        Libbox.checkConfig(configContent)

        // Only the first start creates and starts a server; every later start reloads the running
        // core with the new config through the same server.
        var server = commandServer
        if (server == null) {
            server = CommandServer(this, this)
            server.start()
            commandServer = server
        }
        server.startOrReloadService(configContent, OverrideOptions())
    }

    /**
     * Each close is wrapped separately so one failure does not skip the remaining steps. The
     * listener is cleared first so interface changes stop reaching the core while it shuts down.
     * onDestroy also calls this, so it can run twice; the second pass finds the fields already
     * null.
     */
    private fun stopVpn() {
        InterfaceUpdateNotifier.setListener(null)
        runCatching { commandServer?.closeService() }
            .onFailure { Log.w(TAG, "close libbox service", it) }
        runCatching { commandServer?.close() }
            .onFailure { Log.w(TAG, "close libbox command server", it) }
        commandServer = null
        vpnInterface?.close()
        vpnInterface = null
        stopSelf()
    }

    /**
     * Builds a libbox interface with no DNS servers, type Other and unmetered, and returns null if
     * any java.net getter throws.
     */
    private fun toLibboxInterface(networkInterface: NetworkInterface): io.nekohasekai.libbox.NetworkInterface? {
        return runCatching {
            io.nekohasekai.libbox.NetworkInterface().also {
                it.index = networkInterface.index
                it.mtu = networkInterface.mtu
                it.name = networkInterface.name
                it.addresses =
                    ListStringIterator(
                        networkInterface.interfaceAddresses
                            .mapNotNull(::toPrefix)
                            .iterator(),
                    )
                it.dnsServer = ListStringIterator(emptyList<String>().iterator())
                it.type = Libbox.InterfaceTypeOther
                it.metered = false
                it.flags = buildInterfaceFlags(networkInterface)
            }
        }.getOrNull()
    }

    private fun toPrefix(address: InterfaceAddress): String? {
        val inetAddress = address.address ?: return null
        val prefixLength = address.networkPrefixLength
        return when (inetAddress) {
            is Inet6Address -> "${inetAddress.hostAddress.substringBefore('%')}/$prefixLength"
            else -> "${inetAddress.hostAddress}/$prefixLength"
        }
    }

    /**
     * protect routes this socket outside the VPN so the core's own traffic does not loop back into
     * the TUN; a failure is only logged, never thrown.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!protect(fd)) {
            Log.w(TAG, "protect(fd) failed for fd=$fd")
        }
    }

    override fun clearDNSCache() = Unit

    /**
     * Clears the shared listener whichever listener is passed in.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        InterfaceUpdateNotifier.setListener(null)
    }

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit

    /**
     * Unsupported features throw IllegalStateException through error().
     */
    override fun connectSSHAgent(): Int =
        error("ssh agent is not available")

    /**
     * Below Android Q, returns an owner with nothing filled in. getConnectionOwnerUid returns -1
     * when no socket matches, and then no package lookup is made; otherwise userName is the first
     * package sharing that uid, or empty. Any exception is logged and the partly filled owner is
     * returned.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        val owner = ConnectionOwner()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return owner
        try {
            val uid =
                AppContextHolder.getConnectivityManager().getConnectionOwnerUid(
                    ipProtocol,
                    InetSocketAddress(sourceAddress, sourcePort),
                    InetSocketAddress(destinationAddress, destinationPort),
                )
            owner.userId = uid
            if (uid != -1) {
                owner.userName = packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
            }
        } catch (e: Exception) {
            Log.w(TAG, "findConnectionOwner", e)
        }
        return owner
    }

    /**
     * Reports only non-VPN networks known to ConnectivityManager that can be matched by name to a
     * java.net interface. A network is skipped when its link properties, capabilities, interface
     * name or matching interface is missing, so the result can be empty.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val connectivityManager = AppContextHolder.getConnectivityManager()
        val networks = connectivityManager.allNetworks
        val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val interfaces =
            buildList {
                networks.forEach { network ->
                    val linkProperties = connectivityManager.getLinkProperties(network) ?: return@forEach
                    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
                    // VPN networks are not reported as underlying interfaces
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@forEach
                    val interfaceName = linkProperties.interfaceName ?: return@forEach
                    val networkInterface =
                        networkInterfaces.firstOrNull { iface -> iface.name == interfaceName }
                            ?: return@forEach
                    add(
                        io.nekohasekai.libbox.NetworkInterface().also {
                            it.index = networkInterface.index
                            // An MTU read failure is reported as 0 rather than dropping the
                            // interface.
                            it.mtu = try { networkInterface.mtu } catch (_: Throwable) { 0 }
                            it.name = interfaceName
                            it.addresses =
                                ListStringIterator(
                                    networkInterface.interfaceAddresses
                                        .mapNotNull(::toPrefix)
                                        .iterator(),
                                )
                            it.dnsServer =
                                ListStringIterator(
                                    linkProperties.dnsServers
                                        .mapNotNull { address -> address.hostAddress }
                                        .iterator(),
                                )
                            // The first matching transport wins, checked in the order Wi-Fi,
                            // cellular, Ethernet.
                            it.type =
                                when {
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                                        Libbox.InterfaceTypeWIFI

                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                                        Libbox.InterfaceTypeCellular

                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                                        Libbox.InterfaceTypeEthernet

                                    else -> Libbox.InterfaceTypeOther
                                }
                            // A network counts as metered unless it has the NOT_METERED
                            // capability.
                            it.metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                            it.flags = buildInterfaceFlags(networkInterface)
                        },
                    )
                }
            }
        return WrappedNetworkInterfaceIterator(interfaces.iterator())
    }

    /**
     * Reports system proxy support as unavailable and disabled.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().also {
            it.available = false
            it.enabled = false
        }

    override fun includeAllNetworks(): Boolean = false

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun lookupSFTPServer(): String =
        error("sftp is not available")

    override fun lookupUser(username: String): PlatformUser =
        error("user lookup is not available")

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Both branches return START_NOT_STICKY, so the system does not restart the service after it
     * is killed.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Read before the runCatching block so a failed start can still be reported to the
                // caller.
                val receiver = intent.getResultReceiver(EXTRA_RESULT_RECEIVER)
                runCatching {
                    // A missing extra becomes an empty string, which startVpn rejects as blank.
                    val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON).orEmpty()
                    startVpn(configJson)
                    // The success text is stored under EXTRA_ERROR_MESSAGE, the same key used for
                    // failures.
                    receiver?.send(
                        RESULT_STARTED,
                        Bundle().apply { putString(EXTRA_ERROR_MESSAGE, "VPN engine started") },
                    )
                }.onFailure { error ->
                    Log.e(TAG, "start VPN failed", error)
                    // Tears down anything partly started, including the service itself through
                    // stopSelf.
                    stopVpn()
                    receiver?.send(
                        RESULT_ERROR,
                        Bundle().apply {
                            putString(
                                EXTRA_ERROR_MESSAGE,
                                error.message ?: "VPN engine start failed",
                            )
                        },
                    )
                    return START_NOT_STICKY
                }
            }

            // A null intent or an unknown action does nothing.
            ACTION_STOP -> stopVpn()
        }
        return START_NOT_STICKY
    }

    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession =
        error("shell is not available")

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null Intent while the user has not yet granted VPN consent.
        check(prepare(this) == null) { "android: missing vpn permission" }

        // Closes the previous TUN so a reload that calls openTun again does not leave the old
        // descriptor open.
        vpnInterface?.close()
        vpnInterface = null

        val builder =
            Builder()
                .setSession("Zalvivo VPN")
                .setMtu(options.mtu)
                .allowFamily(OsConstants.AF_INET)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        val inet4Address = options.inet4Address
        while (inet4Address.hasNext()) {
            val address = inet4Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        // IPv6 is allowed only when at least one IPv6 address is supplied.
        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val address = inet6Address.next()
            builder.addAddress(address.address(), address.prefix())
            builder.allowFamily(OsConstants.AF_INET6)
        }

        if (options.autoRoute) {
            // DNS servers are pushed to the interface unless the DNS mode is "disabled", and only
            // when autoRoute is set.
            if (options.dnsMode.value != "disabled") {
                val dnsServerAddress = options.dnsServerAddress
                while (dnsServerAddress.hasNext()) {
                    builder.addDnsServer(dnsServerAddress.next())
                }
            }

            val inet4RouteRange = options.inet4RouteRange
            if (inet4RouteRange.hasNext()) {
                while (inet4RouteRange.hasNext()) {
                    val route = inet4RouteRange.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            } else {
                builder.addRoute("0.0.0.0", 0)
            }

            val inet6RouteRange = options.inet6RouteRange
            if (inet6RouteRange.hasNext()) {
                while (inet6RouteRange.hasNext()) {
                    val route = inet6RouteRange.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            }

            // A non-empty include list takes precedence: the exclude list and this app's own
            // exclusion apply only when it is empty. Android does not allow allowed and disallowed
            // applications on the same builder.
            val includePackages = mutableListOf<String>().apply {
                val iterator = options.includePackage
                while (iterator.hasNext()) add(iterator.next())
            }
            if (includePackages.isNotEmpty()) {
                for (packageName in includePackages) {
                    try {
                        // Unknown package names are logged and skipped instead of aborting the
                        // tunnel.
                        builder.addAllowedApplication(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "allowed package not found: $packageName", e)
                    }
                }
            } else {
                val excludePackages = options.excludePackage
                while (excludePackages.hasNext()) {
                    try {
                        builder.addDisallowedApplication(excludePackages.next())
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "disallowed package not found", e)
                    }
                }
                // Keeps this app's own traffic out of the tunnel in exclude mode.
                builder.addDisallowedApplication(packageName)
            }
        }

        // A null result from establish is turned into an exception that propagates to the core.
        val tun =
            builder.establish()
                ?: error("android: failed to establish VPN interface")
        vpnInterface = tun
        // The ParcelFileDescriptor is kept in vpnInterface so the raw fd handed to the core stays
        // open until stopVpn or the next openTun closes it.
        return tun.fd
    }

    override fun readSystemSSHHostKey(): String =
        error("ssh host key is not available")

    override fun readWIFIState(): WIFIState? = null

    override fun registerMyInterface(name: String) = Unit

    override fun sendNotification(notification: Notification) = Unit

    override fun serviceReload() = Unit

    /**
     * A stop requested by the core tears down the whole service, the same as ACTION_STOP.
     */
    override fun serviceStop() {
        stopVpn()
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        InterfaceUpdateNotifier.setListener(listener)
    }

    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun tailscaleHostname(): String = ""

    override fun triggerNativeCrash() {
        throw RuntimeException("requested native crash")
    }

    override fun underNetworkExtension(): Boolean = false

    /**
     * Tells the core to use the platform's own socket control, which is supplied by
     * autoDetectInterfaceControl.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun usePlatformShell(): Boolean = false

    /**
     * Below Android Q, where findConnectionOwner returns an empty owner, connection owners have to
     * come from /proc instead.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun writeDebugMessage(message: String?) {
        Log.d(TAG, message ?: "")
    }

    override fun checkPlatformShell() = Unit

    /**
     * Action strings, extra keys and result codes that callers use to start or stop the service
     * and read the outcome.
     */
    companion object {
        private const val TAG = "ZalvivoVpnService"
        const val ACTION_START = "com.zalvivo.vpn.START"
        const val ACTION_STOP = "com.zalvivo.vpn.STOP"
        const val EXTRA_CONFIG_JSON = "com.zalvivo.vpn.CONFIG_JSON"
        const val EXTRA_ERROR_MESSAGE = "com.zalvivo.vpn.ERROR_MESSAGE"
        const val EXTRA_RESULT_RECEIVER = "com.zalvivo.vpn.RESULT_RECEIVER"
        const val RESULT_STARTED = 1
        const val RESULT_ERROR = 2
    }
}
