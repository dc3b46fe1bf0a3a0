/*
 * Builds the OkHttp clients used for the app's HTTPS calls and wraps the response and shutdown
 * calls they need. On API 21 and later the builder's defaults are kept. Below it, a TLSv1.2
 * SSLContext built on the platform's default trust manager feeds Tls12Factory, which refuses any
 * socket that cannot offer TLS 1.2. A caller takes a client, runs its calls, reads code and stream
 * from each response, then passes the client to close.
 */
package pl.belvivel.ownproxy

import android.content.Context
import android.os.Build
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Adapts OkHttp 3.12, the last line that runs below API 21, for the app's HTTP calls.
 */
object HttpCompat {
    /** A new client; below API 21 its sockets speak TLS 1.2 alone, through Tls12Factory. */
    fun client(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
        if (Build.VERSION.SDK_INT < 21) {
            // Initialising with a null KeyStore loads the platform's default trust store; the
            // first X509TrustManager is taken, and first() throws if there is none.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
            val tls = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(trust), null) }
            // OkHttp receives the same trust manager that initialised the context, so the
            // handshake and its certificate checks use the same trust.
            builder.sslSocketFactory(Tls12Factory(tls.socketFactory), trust)
        }
        return builder.build()
    }

    fun code(response: Response): Int = response.code()

    /**
     * A missing body becomes IOException("empty_body"), which Provisioning.resume records as
     * server_unreachable.
     */
    fun stream(response: Response): InputStream =
        response.body()?.byteStream() ?: throw IOException("empty_body")

    /** Ends the client's idle connections and threads once its calls are done. */
    fun close(client: OkHttpClient) {
        client.connectionPool().evictAll()
        // Shutting the dispatcher's executor down lets its threads end; the executor takes no new
        // tasks afterwards, so the client is not reused after close.
        client.dispatcher().executorService().shutdown()
    }
}

/**
 * Every socket is limited to TLSv1.2 alone. If the socket cannot offer it, the socket is closed
 * before the handshake exception, so nothing leaks. The cast fails if the delegate returns a
 * non-SSL socket.
 */
private class Tls12Factory(private val delegate:SSLSocketFactory):SSLSocketFactory(){private fun secure(socket:Socket):Socket{val ssl=socket as SSLSocket;if("TLSv1.2" !in ssl.supportedProtocols){ssl.close();throw SSLHandshakeException("tls12_unavailable")};ssl.enabledProtocols=arrayOf("TLSv1.2");return ssl}
 /**
  * Cipher suites pass through from the delegate unchanged; only the enabled protocols are
  * narrowed.
  */
 override fun getDefaultCipherSuites()=delegate.defaultCipherSuites;override fun getSupportedCipherSuites()=delegate.supportedCipherSuites
 /**
  * All overloads go through secure(), so no path skips the protocol restriction.
  */
 override fun createSocket(s:Socket,host:String,port:Int,close:Boolean)=secure(delegate.createSocket(s,host,port,close));override fun createSocket(host:String,port:Int)=secure(delegate.createSocket(host,port));override fun createSocket(host:String,port:Int,local:InetAddress,localPort:Int)=secure(delegate.createSocket(host,port,local,localPort));override fun createSocket(host:InetAddress,port:Int)=secure(delegate.createSocket(host,port));override fun createSocket(host:InetAddress,port:Int,local:InetAddress,localPort:Int)=secure(delegate.createSocket(host,port,local,localPort))}
