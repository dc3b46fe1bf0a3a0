/*
 * Launches an owned https page in Chrome as a Custom Tab for a host activity and remembers open
 * tabs by id, so a re-created host does not open the same tab twice. hostCreated adds a tab after
 * launching it and hostReturned removes it. Both lock this object, because the open set is shared
 * across the whole process.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/** Opens owned pages as Chrome Custom Tabs and keeps which tabs are open. */
object OwnedBrowser {
    private const val CHROME = "com.android.chrome"
    private val open = mutableSetOf<String>()

    /**
     * Opens the host's page (its intent data) for the tab in its "ownproxyTab" extra. A tab that is
     * already open is not opened again. False when there is no tab, no https page or no Chrome.
     */
    @Synchronized
    fun hostCreated(activity: Activity): Boolean {
        val tab = activity.intent.getStringExtra("ownproxyTab")?.takeIf { it.isNotBlank() } ?: return false
        // An open tab reports true with no new launch, the same as a first opening.
        if (tab in open) return true
        val page = activity.intent.data ?: return false
        try {
            // Only checks the page: a non-https page throws DeviceFault. Unlike Provisioning's
            // server check, this call omits the second argument, and the tests accept a page with
            // a path and query.
            BrowserOrigin.https(page.toString())
            activity.packageManager.getPackageInfo(CHROME, 0)
        } catch (_: DeviceFault) {
            return false
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        // The session extra, even a null one, is what makes Chrome open the page as a Custom Tab.
        val session = Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) }
        activity.startActivity(Intent(Intent.ACTION_VIEW, page).setPackage(CHROME).putExtras(session))
        open += tab
        return true
    }

    /** The user came back to the host, so the tab is no longer open. */
    @Synchronized
    fun hostReturned(tab: String?) {
        open.remove(tab)
    }
}
