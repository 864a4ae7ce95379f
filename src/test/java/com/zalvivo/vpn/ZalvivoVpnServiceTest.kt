package com.zalvivo.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import app.vpn.core.InterfaceUpdateNotifier
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ZalvivoVpnServiceTest {
    private val service = Robolectric.buildService(ZalvivoVpnService::class.java).create().get()
    private val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private val loopback = NetworkInterface.getByName("lo")

    /**
     * NOT_VPN is added only when TRANSPORT_VPN is absent, as on a real VPN network. NOT_METERED is
     * always set, so the reported interface is unmetered.
     */
    private fun addNetwork(id: Int, interfaceName: String, vararg transports: Int): Network {
        val network = ShadowNetwork.newInstance(id)
        shadowOf(cm).addNetwork(network, cm.activeNetworkInfo)
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            this.interfaceName = interfaceName
            addDnsServer(InetAddress.getByName("9.9.9.9"))
        })
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        if (NetworkCapabilities.TRANSPORT_VPN !in transports) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
        return network
    }

    /**
     * Records every default-interface update in order, so a test can read the latest with last().
     */
    private class Heard : InterfaceUpdateListener {
        val updates = mutableListOf<Pair<String, Int>>()
        override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
            updates += name to index
        }
    }

    @After
    fun tearDown() {
        InterfaceUpdateNotifier.setListener(null)
    }

    @Test
    fun getInterfacesReportsNonVpnNetworksWithAnInterface() {
        // The shadow's preset networks are removed so only the three added here are counted.
        shadowOf(cm).clearAllNetworks()
        addNetwork(101, "lo", NetworkCapabilities.TRANSPORT_WIFI)
        addNetwork(102, "tun0", NetworkCapabilities.TRANSPORT_VPN)
        addNetwork(103, "missing0", NetworkCapabilities.TRANSPORT_CELLULAR)
        val interfaces = service.getInterfaces()
        val lo = interfaces.next()
        // Exactly one interface is left: tun0 is dropped as VPN, and missing0 is dropped because
        // the host has no such interface.
        assertFalse(interfaces.hasNext())
        assertEquals("lo" to loopback.index, lo.name to lo.index)
        assertEquals(Libbox.InterfaceTypeWIFI, lo.type)
        assertFalse(lo.metered)
        assertEquals("9.9.9.9", lo.dnsServer!!.next())
        assertEquals("127.0.0.1/8", generateSequence { lo.addresses!!.takeIf { it.hasNext() }?.next() }.first { '.' in it })
    }

    @Test
    fun defaultInterfaceMonitorFollowsNetworkUntilClosed() {
        val heard = Heard()
        // The monitor is started before the network exists, so it must react to the callback
        // rather than to a startup query.
        service.startDefaultInterfaceMonitor(heard)
        val network = addNetwork(201, "lo", NetworkCapabilities.TRANSPORT_ETHERNET)
        // Callbacks are delivered on the main looper, which must be idled before the update shows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("lo" to loopback.index, heard.updates.last())
        // The loss is delivered by calling onLost directly on each registered callback.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        // Losing the network is reported as an empty name with index -1.
        assertEquals("" to -1, heard.updates.last())
        service.closeDefaultInterfaceMonitor(heard)
        assertEquals(0, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    fun connectionOwnerIsTheUidAndItsFirstPackage() {
        // The test accepts whatever uid the shadow gives for this TCP (protocol 6) pair and
        // assigns two packages to it. The owner's name should be the first of them.
        val uid = cm.getConnectionOwnerUid(6, InetSocketAddress("10.0.0.2", 40000), InetSocketAddress("1.1.1.1", 443))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setPackagesForUid(uid, "com.example.first", "com.example.second")
        val owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443)
        assertEquals(uid to "com.example.first", owner.userId to owner.userName)
    }
}
