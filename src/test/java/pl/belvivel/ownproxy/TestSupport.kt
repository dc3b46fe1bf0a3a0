/*
 * Shared Robolectric helpers. They reach the test Application, mark it device owner through the
 * DevicePolicyManager shadow, build the server and pairingCode extras, pump the main looper while
 * background work finishes, and turn a thrown DeviceFault into its code so tests can assert on it.
 */
package pl.belvivel.ownproxy

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.PersistableBundle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app(): Application = RuntimeEnvironment.getApplication()

/** This app becomes the device owner, as provisioning makes it. */
fun makeDeviceOwner() {
    val dpm = app().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    // The shadow records the app's admin receiver as device owner; no real provisioning runs.
    shadowOf(dpm).setDeviceOwner(ComponentName(app(), OwnProxyAdminReceiver::class.java))
}

fun adminExtras(server: String, code: String) =
    PersistableBundle().apply { putString("server", server); putString("pairingCode", code) }

/** Runs the main looper until done() holds, while background work goes on. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The check runs after done(), so the last poll still counts; after 15 seconds it fails
        // with "timed out" instead of hanging the suite.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The code of the DeviceFault that block throws, or "none". */
fun fault(block: () -> Unit): String =
    try { block(); "none" } catch (e: DeviceFault) { e.code }
