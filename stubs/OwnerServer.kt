/*
 * Stand-in for the owner's proxy server, which is not part of this project: an HTTPS server on
 * localhost with a certificate made at start (okhttp-tls and mockwebserver do the TLS and HTTP).
 * POST /api/pair checks the pairing code it was started with and answers a fresh random deviceId
 * and token; GET /downloads/releases/NAME.apk serves NAME.apk from the folder it is given, 1 KiB
 * every 100 ms like a slow link, so a download can be cancelled midway (404 for anything else
 * there); everything else gets 403. The JVM is made to trust its root, like a
 * device that trusts its owner's server. Tests and the README's start use it.
 */
package pl.belvivel.ownproxy.stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class OwnerServer(private val pairingCode: String, private val releases: File? = null) : Closeable {
    private val server = MockWebServer()

    /** The server's origin, as the admin extras name it. */
    val origin: String

    init {
        server.useHttps(certificates.sslSocketFactory(), false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        })
        server.start()
        origin = "https://localhost:${server.port}"
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (request.method == "POST" && path == "/api/pair") {
            val code = runCatching { JSONObject(request.body.readUtf8()).getString("pairingCode") }.getOrNull()
            if (code != pairingCode) return MockResponse().setResponseCode(403)
            val answer = JSONObject().put("deviceId", UUID.randomUUID().toString()).put("token", UUID.randomUUID().toString())
            return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
        }
        if (request.method == "GET" && path.startsWith("/downloads/releases/")) {
            val name = path.removePrefix("/downloads/releases/")
            val file = releases?.let { File(it, name) }
            if (file == null || !name.matches(Regex("[a-zA-Z0-9_.-]+\\.apk")) || !file.isFile)
                return MockResponse().setResponseCode(404)
            return MockResponse().setBody(Buffer().write(file.readBytes())).throttleBody(1024, 100, TimeUnit.MILLISECONDS)
        }
        return MockResponse().setResponseCode(403)
    }

    override fun close() = server.shutdown()

    companion object {
        /** One root a JVM: its PKCS12 trust store is what the JVM's default trust manager reads. */
        private val certificates: HandshakeCertificates by lazy {
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val leaf = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(root).build()
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("owner-root", root.certificate())
            }
            val file = File.createTempFile("owner-root", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate()).build()
        }
    }
}
