/*
 * Reacts to profile provisioning completion. On a managed device it stores the admin extras bundle
 * via Provisioning.remember, then runs Provisioning.resume on an IO coroutine and holds the
 * broadcast open with goAsync until that work ends.
 */
package pl.belvivel.ownproxy

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class OwnProxyAdminReceiver : DeviceAdminReceiver() {
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        if (!DeviceManagement.managed(context)) return
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        ) ?: return
        try {
            Provisioning.remember(context, extras)
        } catch (_: Exception) {
            // A bundle that remember rejects records the error and stops here, so resume never
            // runs on bad extras.
            Settings(context).setLastError("provisioning_invalid")
            return
        }
        // goAsync keeps the broadcast pending after this method returns. finish sits in the
        // finally block so that a failing resume still releases it.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                Provisioning.resume(context)
            } finally {
                pending.finish()
                cancel()
            }
        }
    }
}
