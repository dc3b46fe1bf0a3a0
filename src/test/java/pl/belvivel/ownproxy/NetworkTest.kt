/*
 * Exercises Api21Networks against Robolectric's connectivity shadows, and HttpCompat's TLS
 * handling against a local OwnerServer. The network tests feed callbacks by hand. They check which
 * network each transport selects, whether it is validated, and that close unregisters everything.
 * The TLS tests set SDK_INT to 19 to reach the Tls12Factory path. In one case they also install a
 * security provider whose sockets cannot offer TLS 1.2.
 */
package pl.belvivel.ownproxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import java.net.InetAddress
import java.net.Socket
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import okhttp3.Request
import okhttp3.TlsVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import pl.belvivel.ownproxy.stubs.OwnerServer

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * A getter, so each use asks the app for the current service.
     */
    private val cm get() = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Runs block as on an API 19 device. */
    private fun <T> onApi19(block: () -> T): T {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is set through reflection. The finally restores
        // it even when block throws, which keeps other tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun routesFollowTheLatestCellularAndWifiNetworks() {
        var changes = 0
        val networks = Api21Networks(app()) { changes++ }
        networks.start()
        val callbacks = shadowOf(cm).networkCallbacks
        // start registers two callbacks, one per transport; the close test below searches them to
        // find which one is wifi.
        assertEquals(2, callbacks.size)
        assertEquals("cellular_unavailable", fault { networks.selected("cellular") })
        val older = ShadowNetwork.newInstance(1)
        val newer = ShadowNetwork.newInstance(2)
        // Each callback sees older appear, newer arrive after it and older vanish; the expected
        // four changes are two per callback.
        callbacks.forEach { it.onAvailable(older); it.onAvailable(newer); it.onLost(older) }
        assertEquals(4, changes)
        // With newer still available, cellular resolves without a fault, giving the same result
        // that the wifi search below reads as a selectable network.
        assertEquals("none", fault { networks.selected("cellular") })
        // No capabilities are set yet, so the wifi network is not validated.
        assertFalse(networks.validated("wifi"))
        shadowOf(cm).setNetworkCapabilities(newer, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Validation is read from the capabilities of newer, the network the wifi callback last
        // saw.
        assertTrue(networks.validated("wifi"))
        callbacks.forEach { it.onLost(newer) }
        // After newer is lost neither transport holds a network, so cellular is not validated.
        assertFalse(networks.validated("cellular"))
        // A transport name other than cellular or wifi is refused outright.
        assertEquals("transport_unsupported", fault { networks.selected("ethernet") })
        networks.close()
        // close unregisters both callbacks.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun wifiFallsBackToAnyWifiNetworkAndKindFollowsTheActiveOne() {
        val networks = Api21Networks(app()) {}
        // Without start, wifi still resolves by falling back to a wifi network the manager itself
        // reports.
        assertEquals("none", fault { networks.selected("wifi") })
        shadowOf(cm).clearAllNetworks()
        assertEquals("wifi_unavailable", fault { networks.selected("wifi") })
        // kind maps the active network's type; ethernet reports "other".
        val kinds = mapOf(ConnectivityManager.TYPE_MOBILE to "cellular", ConnectivityManager.TYPE_WIFI to "wifi",
            ConnectivityManager.TYPE_ETHERNET to "other")
        for ((type, kind) in kinds) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            assertEquals(kind, networks.kind())
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // A disconnected active network reports "offline", whatever its type.
        assertEquals("offline", networks.kind())
    }

    @Test
    fun closeStillUnregistersWifiWhenTheCellularUnregisterFails() {
        val networks = Api21Networks(app()) {}
        networks.start()
        val network = ShadowNetwork.newInstance(7)
        // Each callback in turn gains network and loses it again. The first one that leaves
        // cellular unselectable while it holds a network is the wifi callback.
        val wifi = shadowOf(cm).networkCallbacks.first { callback ->
            callback.onAvailable(network)
            val cellular = fault { networks.selected("cellular") } == "none"
            callback.onLost(network)
            !cellular
        }
        // The system forgets the cellular request, so unregistering it throws.
        ShadowConnectivityManager.reset()
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), wifi)
        // With strict unregistration, unregistering the cellular callback throws because the reset
        // manager no longer knows it. close must still unregister wifi.
        shadowOf(cm).setStrictUnregistration(true)
        networks.close()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    /**
     * Requests the server root with a fresh client and returns the negotiated TLS version. The 403
     * shows the request completed, and the client is closed even when an assertion fails.
     */
    private fun tlsVersion(server: OwnerServer): TlsVersion {
        val client = HttpCompat.client(app())
        try {
            return client.newCall(Request.Builder().url("${server.origin}/").build()).execute().use {
                assertEquals(403, HttpCompat.code(it))
                it.handshake()!!.tlsVersion()
            }
        } finally {
            HttpCompat.close(client)
        }
    }

    @Test
    fun clientSpeaksOnlyTls12BelowApi21() {
        // At Robolectric's default SDK the plain client negotiates TLS 1.3; under API 19,
        // Tls12Factory holds it to 1.2.
        OwnerServer("123456").use { server ->
            assertEquals(TlsVersion.TLS_1_3, tlsVersion(server))
            assertEquals(TlsVersion.TLS_1_2, onApi19 { tlsVersion(server) })
        }
    }

    @Test
    fun aSocketThatCannotOfferTls12IsClosedAndRefused() {
        val platform = NoTls12Platform()
        // Position 1 puts this provider first, so SSLContext.getInstance("TLSv1.2") in
        // HttpCompat.client returns its context.
        Security.insertProviderAt(platform, 1)
        try {
            OwnerServer("123456").use { server ->
                val client = onApi19 { HttpCompat.client(app()) }
                val refused = assertThrows(SSLHandshakeException::class.java) {
                    client.newCall(Request.Builder().url("${server.origin}/").build()).execute()
                }
                HttpCompat.close(client)
                assertEquals("tls12_unavailable", refused.message)
                // secure() closed the socket before throwing, and the provider's single socket
                // records that close.
                assertTrue(platform.socket.closed)
            }
        } finally {
            // Removing the provider keeps it from serving other tests.
            Security.removeProvider(platform.name)
        }
    }

    /** A platform whose TLSv1.2 context gives sockets that offer TLSv1 alone. */
    private class NoTls12Platform : Provider("NoTls12Platform", "1", "sockets without TLSv1.2") {
        /**
         * One shared socket, returned by every factory overload, so the test can inspect it after
         * the call.
         */
        val socket = OldSocket()
        private val factory = object : SSLSocketFactory() {
            override fun getDefaultCipherSuites() = arrayOf<String>()
            override fun getSupportedCipherSuites() = arrayOf<String>()
            override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean) = socket
            override fun createSocket(host: String?, port: Int) = socket
            override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int) = socket
            override fun createSocket(host: InetAddress?, port: Int) = socket
            override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int) = socket
        }

        init {
            // Registers only an SSLContext for TLSv1.2. Its init ignores keys and trust managers,
            // and its socket factory is the one above.
            putService(object : Service(this, "SSLContext", "TLSv1.2", SSLContextSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = object : SSLContextSpi() {
                    override fun engineInit(km: Array<KeyManager>?, tm: Array<TrustManager>?, random: SecureRandom?) {}
                    override fun engineGetSocketFactory() = factory
                    override fun engineGetServerSocketFactory() = TODO()
                    override fun engineCreateSSLEngine() = TODO()
                    override fun engineCreateSSLEngine(host: String?, port: Int) = TODO()
                    override fun engineGetServerSessionContext() = TODO()
                    override fun engineGetClientSessionContext() = TODO()
                }
            })
        }
    }

    /**
     * Offers only TLSv1 and records close. Because secure() checks supportedProtocols first,
     * setEnabledProtocols and the handshake are not reached.
     */
    private class OldSocket : SSLSocket() {
        var closed = false
        override fun close() { closed = true }
        override fun getSupportedProtocols() = arrayOf("TLSv1")
        override fun getEnabledProtocols() = arrayOf("TLSv1")
        override fun setEnabledProtocols(protocols: Array<String>?) = TODO()
        override fun getSupportedCipherSuites() = TODO()
        override fun getEnabledCipherSuites() = TODO()
        override fun setEnabledCipherSuites(suites: Array<String>?) = TODO()
        override fun getSession() = TODO()
        override fun addHandshakeCompletedListener(listener: HandshakeCompletedListener?) = TODO()
        override fun removeHandshakeCompletedListener(listener: HandshakeCompletedListener?) = TODO()
        override fun startHandshake() = TODO()
        override fun setUseClientMode(mode: Boolean) = TODO()
        override fun getUseClientMode() = TODO()
        override fun setNeedClientAuth(need: Boolean) = TODO()
        override fun getNeedClientAuth() = TODO()
        override fun setWantClientAuth(want: Boolean) = TODO()
        override fun getWantClientAuth() = TODO()
        override fun setEnableSessionCreation(flag: Boolean) = TODO()
        override fun getEnableSessionCreation() = TODO()
    }
}
