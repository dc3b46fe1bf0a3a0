/*
 * Tracks the device's active network for LegacyNetworks: start registers a connectivity receiver
 * that calls changed, close removes it, and selected and kind read the active network on demand.
 */
package pl.belvivel.ownproxy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.net.InetAddress
import java.net.Socket

private class SystemNetworks(private val context: Context, private val changed: () -> Unit):LegacyNetworks{
 private val cm=context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; private var active:String?=null
 /**
  * The fingerprint joins type, connected flag and extra info, and changed fires only when it
  * differs from the last one. No active network gives null, which equals the initial value.
  */
 private val receiver=object:BroadcastReceiver(){override fun onReceive(c:Context,i:Intent){val state=cm.activeNetworkInfo?.let{"${it.type}:${it.isConnected}:${it.extraInfo}"}; if(state!=active){active=state; changed()}}}
 override fun start(){context.registerReceiver(receiver,IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))}
 /**
  * Ignores the error from unregistering a receiver that was never registered, so close is allowed
  * without start.
  */
 override fun close(){try{context.unregisterReceiver(receiver)}catch(_:Exception){}}
 override fun supportedTransports()=listOf("system")
 @Throws(DeviceFault::class)
 override fun selected(transport:String):NetworkRoute{if(transport!="system")throw DeviceFault("transport_unsupported");if(cm.activeNetworkInfo?.isConnected!=true)throw DeviceFault("network_unavailable");return object:NetworkRoute{override fun resolve(host:String):Array<InetAddress> =InetAddress.getAllByName(host);override fun socket():Socket=Socket()}}
 override fun kind():String=cm.activeNetworkInfo?.let{if(!it.isConnected)"offline"else when(it.type){ConnectivityManager.TYPE_WIFI->"wifi";ConnectivityManager.TYPE_MOBILE->"cellular";else->"other"}}?:"offline"
 override fun validated(transport:String)=false
}
