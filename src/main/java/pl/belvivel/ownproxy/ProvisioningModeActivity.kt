/*
 * Answers the provisioning-mode query on Android 12 and later by choosing fully managed device
 * mode when the caller lists it as allowed.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            intent.action == DevicePolicyManager.ACTION_GET_PROVISIONING_MODE
        ) {
            val allowed = intent.getIntegerArrayListExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES
            )
            // A null or missing allowed list counts as not allowed.
            if (allowed?.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE) == true) {
                setResult(
                    RESULT_OK,
                    Intent().putExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                        DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
                    )
                )
            }
        }
        // In every other case no result is set, so the caller receives the default cancelled
        // result.
        finish()
    }
}
