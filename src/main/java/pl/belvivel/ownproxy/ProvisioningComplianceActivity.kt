/*
 * Handles the admin policy compliance step of provisioning. It stores any admin extras bundle,
 * then runs Provisioning.resume off the main thread and ends with RESULT_OK once Settings holds a
 * non-blank deviceId. Otherwise it shows Settings.lastError and re-enables a retry button that
 * repeats the same pairing. The coroutine scope lives with the activity and is cancelled in
 * onDestroy.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProvisioningComplianceActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action != DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE ||
            !DeviceManagement.managed(this)
        ) {
            finish()
            return
        }
        // A missing extras bundle skips remember, and pairing still runs. A bundle that remember
        // rejects records the error and ends the activity without setting a result.
        intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        )?.let {
            try {
                Provisioning.remember(this, it)
            } catch (_: Exception) {
                Settings(this).setLastError("provisioning_invalid")
                finish()
                return
            }
        }
        val status = TextView(this)
        val button = Button(this).apply { text = "Ponów parowanie" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 32, 24, 24)
            addView(status)
            addView(button)
        })
        button.setOnClickListener { pair(button, status) }
        pair(button, status)
    }

    private fun pair(button: Button, status: TextView) {
        // The button stays disabled until this attempt finishes, so repeated taps cannot start
        // overlapping resume calls.
        button.isEnabled = false
        status.text = "Parowanie własnego proxy…"
        scope.launch {
            withContext(Dispatchers.IO) { Provisioning.resume(this@ProvisioningComplianceActivity) }
            val settings = Settings(this@ProvisioningComplianceActivity)
            if (settings.deviceId.isNotBlank()) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                status.text = settings.lastError
                button.isEnabled = true
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
