package pl.belvivel.ownproxy

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Every socket is limited to TLSv1.2 alone. If the socket cannot offer it, the socket is closed
 * before the handshake exception, so nothing leaks. The cast fails if the delegate returns a
 * non-SSL socket.
 */
private class Tls12Factory(private val delegate:SSLSocketFactory):SSLSocketFactory(){private fun secure(socket:Socket):Socket{val ssl=socket as SSLSocket;if("TLSv1.2" !in ssl.supportedProtocols){ssl.close();throw SSLHandshakeException("tls12_unavailable")};ssl.enabledProtocols=arrayOf("TLSv1.2");return ssl}
 override fun getDefaultCipherSuites()=delegate.defaultCipherSuites;override fun getSupportedCipherSuites()=delegate.supportedCipherSuites
 /**
  * All overloads go through secure(), so no path skips the protocol restriction.
  */
 override fun createSocket(s:Socket,host:String,port:Int,close:Boolean)=secure(delegate.createSocket(s,host,port,close));override fun createSocket(host:String,port:Int)=secure(delegate.createSocket(host,port));override fun createSocket(host:String,port:Int,local:InetAddress,localPort:Int)=secure(delegate.createSocket(host,port,local,localPort));override fun createSocket(host:InetAddress,port:Int)=secure(delegate.createSocket(host,port));override fun createSocket(host:InetAddress,port:Int,local:InetAddress,localPort:Int)=secure(delegate.createSocket(host,port,local,localPort))}
