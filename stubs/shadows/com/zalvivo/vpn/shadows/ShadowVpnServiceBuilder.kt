// Stand-in for the TUN device, which VpnService.Builder can't make on the JVM: a Robolectric
// shadow that keeps the builder's own rules, records what the service configures, and answers
// establish() with one end of a pipe.
package com.zalvivo.vpn.shadows

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    // Private setters: a public setSession(String)/setMtu(int) would stand beside the shadowed ones.
    var session: String? = null
        private set
    var mtu = 0
        private set
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        return builder.also { this.mtu = mtu }
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += prefix(address, prefixLength) }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += prefix(address, prefixLength) }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowedApps.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        return builder.also { allowedApps += known(packageName) }
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowedApps.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        return builder.also { disallowedApps += known(packageName) }
    }

    /** The pipe's other end, kept for as long as the builder is. */
    private var peer: ParcelFileDescriptor? = null

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = this
        val (tun, peer) = ParcelFileDescriptor.createPipe()
        this.peer = peer
        return tun
    }

    private fun prefix(address: String, prefixLength: Int): String {
        require(prefixLength in 0..(if (address.contains(':')) 128 else 32)) { "Bad prefix length $prefixLength" }
        return "$address/$prefixLength"
    }

    private fun known(packageName: String): String {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return packageName
    }

    companion object {
        /** The builder whose establish() made the last TUN device. */
        var established: ShadowVpnServiceBuilder? = null
            private set

        fun reset() {
            established = null
        }
    }
}
