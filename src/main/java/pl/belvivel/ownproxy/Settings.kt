/*
 * Reads the stored pairing state through live getters, so each read sees the latest commit; a
 * missing value reads as an empty string or false.
 */
package pl.belvivel.ownproxy

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, kept in its shared preferences; Provisioning writes them. */
class Settings(context: Context) {
    /**
     * Opened on the context that TokenStore.storage returns, not directly on the given one.
     */
    val prefs: SharedPreferences =
        TokenStore.storage(context).getSharedPreferences("ownproxy", Context.MODE_PRIVATE)
    val server: String get() = prefs.getString("server", null) ?: ""
    val deviceId: String get() = prefs.getString("deviceId", null) ?: ""
    val lastError: String get() = prefs.getString("lastError", null) ?: ""
    val dedicatedBrowser: Boolean get() = prefs.getBoolean("dedicatedBrowser", false)

    fun setLastError(code: String) {
        prefs.edit().putString("lastError", code).commit()
    }
}
