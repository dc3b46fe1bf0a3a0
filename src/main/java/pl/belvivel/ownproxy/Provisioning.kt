/*
 * Turns the provisioning extras into stored settings, then pairs with the server over HTTP to
 * obtain a deviceId and token. remember must run first. resume reads what it stored, posts the
 * pairing code to /api/pair and stores the answer, and it may be called again until a deviceId
 * exists. Both lock this object, so a pairing never runs while the stored server or code is being
 * replaced.
 */
package pl.belvivel.ownproxy

import android.content.Context
import android.os.PersistableBundle
import java.io.IOException
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** Pairs the device with its owner's server, from the admin extras that provisioning carries. */
object Provisioning {
    /**
     * Stores the server, pairing code and browser mode. Bad extras throw. The same server and code
     * keep an existing pairing; a different one drops the old deviceId and token.
     */
    @Synchronized
    fun remember(context: Context, extras: PersistableBundle) {
        val server = BrowserOrigin.https(extras.getString("server") ?: throw DeviceFault("provisioning_invalid"), true)
        val code = extras.getString("pairingCode")?.takeIf { it.isNotBlank() } ?: throw DeviceFault("provisioning_invalid")
        val settings = Settings(context)
        val editor = settings.prefs.edit()
        if (server != settings.server || code != settings.prefs.getString("pairingCode", null))
            // Removing the old pairing in the same editor as the new values means one commit
            // replaces both, so no stored deviceId outlives its server or code.
            editor.remove("deviceId").remove("token")
        editor.putString("server", server).putString("pairingCode", code)
            .putBoolean("dedicatedBrowser", extras.getBoolean("dedicatedBrowser", false)).commit()
    }

    /**
     * Pairs unless a deviceId is already stored. It never throws: a failure leaves deviceId blank
     * and is recorded as lastError.
     */
    @Synchronized
    fun resume(context: Context) {
        val settings = Settings(context)
        if (settings.deviceId.isNotBlank()) return
        try {
            val code = settings.prefs.getString("pairingCode", null)
            if (settings.server.isBlank() || code.isNullOrBlank()) throw DeviceFault("not_provisioned")
            val client = HttpCompat.client(context)
            try {
                val body = RequestBody.create(MediaType.parse("application/json"), JSONObject().put("pairingCode", code).toString())
                val request = Request.Builder().url("${settings.server}/api/pair").post(body).build()
                val answer = client.newCall(request).execute().use { response ->
                    if (HttpCompat.code(response) != 200) throw DeviceFault("pairing_rejected")
                    JSONObject(HttpCompat.stream(response).reader().readText())
                }
                // A missing deviceId or token field throws JSONException, which the last catch
                // records as pairing_rejected.
                val deviceId = answer.getString("deviceId").takeIf { it.isNotBlank() } ?: throw DeviceFault("pairing_rejected")
                settings.prefs.edit().putString("deviceId", deviceId)
                    .putString("token", TokenStore().seal(answer.getString("token"))).remove("lastError").commit()
            } finally {
                HttpCompat.close(client)
            }
        } catch (fault: DeviceFault) {
            settings.setLastError(fault.code)
        } catch (_: IOException) {
            // Connection failures and a response without a body both end here.
            settings.setLastError("server_unreachable")
        } catch (_: Exception) {
            settings.setLastError("pairing_rejected")
        }
    }
}
