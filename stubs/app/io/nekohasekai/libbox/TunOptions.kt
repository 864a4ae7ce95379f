// Stand-in for libbox's TUN options: what the engine hands to PlatformInterface.openTun.
package io.nekohasekai.libbox

/**
 * libbox's TunOptions is an interface that the engine fills. Here it is a class that the stub
 * CommandServer builds from the config's tun inbound.
 */
class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    val dnsMode: StringBox,
    private val inet4Addresses: List<RoutePrefix>,
    private val inet6Addresses: List<RoutePrefix>,
    private val inet4Routes: List<RoutePrefix>,
    private val inet6Routes: List<RoutePrefix>,
    private val dnsServers: List<String>,
    private val includePackages: List<String>,
    private val excludePackages: List<String>,
) {
    val inet4Address: RoutePrefixIterator get() = prefixes(inet4Addresses)
    val inet6Address: RoutePrefixIterator get() = prefixes(inet6Addresses)
    val inet4RouteRange: RoutePrefixIterator get() = prefixes(inet4Routes)
    val inet6RouteRange: RoutePrefixIterator get() = prefixes(inet6Routes)
    val dnsServerAddress: StringIterator get() = strings(dnsServers)
    val includePackage: StringIterator get() = strings(includePackages)
    val excludePackage: StringIterator get() = strings(excludePackages)

    private fun prefixes(values: List<RoutePrefix>) = object : RoutePrefixIterator {
        private val iterator = values.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }

    private fun strings(values: List<String>) = object : StringIterator {
        private val iterator = values.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun len() = values.size
        override fun next() = iterator.next()
    }
}
