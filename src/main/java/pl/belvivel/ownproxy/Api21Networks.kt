/*
 * Tracks the device's cellular and Wi-Fi networks through ConnectivityManager callbacks and hands
 * out routes whose DNS lookups and sockets are bound to the chosen one. start() registers both
 * callbacks and must run before a cellular network can ever be found, because cellular is only
 * known from its callback. The callbacks update the two shared fields and call changed() on each
 * change. close() unregisters them, selected() and validated() read the fields, and kind() reports
 * the current default connection.
 */
package pl.belvivel.ownproxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.net.Socket

@Suppress("DEPRECATION")
class Api21Networks(context: Context, private val changed: () -> Unit) : LegacyNetworks {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var cellular: Network? = null
    private var wifi: Network? = null
    private val mobileCallback = object : ConnectivityManager.NetworkCallback() {
        // A later onAvailable replaces the stored network, so the field always holds the most
        // recently announced cellular network.
        override fun onAvailable(n: Network) { cellular = n; changed() }
        // Clears the field only when the lost network is the one stored, so losing an older
        // network does not erase a newer one.
        override fun onLost(n: Network) { if (cellular == n) { cellular = null; changed() } }
    }
    private val wifiCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { wifi = n; changed() }
        override fun onLost(n: Network) { if (wifi == n) { wifi = null; changed() } }
    }

    override fun start() {
        // requestNetwork asks the system to bring up and keep a cellular internet network for this
        // app, so cellular can be used even while Wi-Fi is the default. Wi-Fi below is only
        // observed.
        cm.requestNetwork(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), mobileCallback
        )
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            wifiCallback
        )
    }
    override fun close() {
        // Each unregister is wrapped separately so a failure on one, such as close() before
        // start(), still lets the other run.
        runCatching { cm.unregisterNetworkCallback(mobileCallback) }
        runCatching { cm.unregisterNetworkCallback(wifiCallback) }
    }
    override fun supportedTransports() = listOf("cellular", "wifi")
    /**
     * Cellular comes only from the callback. Wi-Fi falls back to scanning all networks for one
     * with the Wi-Fi transport when the callback has not reported any yet.
     */
    private fun network(transport: String): Network = when (transport) {
        "cellular" -> cellular ?: throw DeviceFault("cellular_unavailable")
        "wifi" -> wifi ?: cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: throw DeviceFault("wifi_unavailable")
        else -> throw DeviceFault("transport_unsupported")
    }
    override fun selected(transport: String): NetworkRoute {
        val n = network(transport)
        return object : NetworkRoute {
            // Both name resolution and sockets go through the selected Network, not the system
            // default route.
            override fun resolve(host: String) = n.getAllByName(host)
            override fun socket(): Socket = n.socketFactory.createSocket()
        }
    }
    /**
     * NET_CAPABILITY_VALIDATED exists only from API 23, so older devices report false. A transport
     * with no network also gives false instead of throwing.
     */
    override fun validated(transport: String): Boolean = Build.VERSION.SDK_INT >= 23 &&
        try {
            cm.getNetworkCapabilities(network(transport))
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } catch (_: DeviceFault) {
            false
        }
    override fun kind(): String {
        @Suppress("DEPRECATION")
        return when (cm.activeNetworkInfo?.takeIf { it.isConnected }?.type) {
            ConnectivityManager.TYPE_MOBILE -> "cellular"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            null -> "offline"
            else -> "other"
        }
    }
}
