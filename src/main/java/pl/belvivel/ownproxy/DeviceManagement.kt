/*
 * Answers, through the platform's device policy service, whether this app's package is the device
 * owner.
 */
package pl.belvivel.ownproxy

import android.app.admin.DevicePolicyManager
import android.content.Context

object DeviceManagement {
    /** Whether this app is the device owner. */
    fun managed(context: Context): Boolean =
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(context.packageName)
}
