package pl.belvivel.ownproxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import okhttp3.Request
import okhttp3.TlsVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import pl.belvivel.ownproxy.stubs.OwnerServer

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Test
    fun routesFollowTheLatestCellularAndWifiNetworks() {
        val cm = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var changes = 0
        val networks = Api21Networks(app()) { changes++ }
        networks.start()
        val callbacks = shadowOf(cm).networkCallbacks
        assertEquals(2, callbacks.size)
        assertEquals("cellular_unavailable", fault { networks.selected("cellular") })
        val older = ShadowNetwork.newInstance(1)
        val newer = ShadowNetwork.newInstance(2)
        callbacks.forEach { it.onAvailable(older); it.onAvailable(newer); it.onLost(older) }
        assertEquals(4, changes)
        assertEquals("none", fault { networks.selected("cellular") })
        assertFalse(networks.validated("wifi"))
        shadowOf(cm).setNetworkCapabilities(newer, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        assertTrue(networks.validated("wifi"))
        callbacks.forEach { it.onLost(newer) }
        assertFalse(networks.validated("cellular"))
        assertEquals("transport_unsupported", fault { networks.selected("ethernet") })
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals("cellular", networks.kind())
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("offline", networks.kind())
        networks.close()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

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
        OwnerServer("123456").use { server ->
            assertEquals(TlsVersion.TLS_1_3, tlsVersion(server))
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
            try {
                assertEquals(TlsVersion.TLS_1_2, tlsVersion(server))
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            }
        }
    }
}
