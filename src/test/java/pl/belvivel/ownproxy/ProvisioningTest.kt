/*
 * Runs the provisioning activities, the completion broadcast and the Provisioning object against a
 * local OwnerServer. Each test builds its own server and closes it afterwards. The checks cover
 * mode selection, pairing success and refusal, retry, and how stored pairings survive or are
 * dropped.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.belvivel.ownproxy.stubs.OwnerServer

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    /**
     * Its constructor argument is the pairing code it accepts: 123456 pairs and 000000 is refused.
     */
    private val server = OwnerServer("123456")

    @After
    fun stop() = server.close()

    private fun modeResult(modes: ArrayList<Int>): Activity {
        val intent = Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
            .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, modes)
        // setup() takes the activity through create and resume, where it sets its result.
        return Robolectric.buildActivity(ProvisioningModeActivity::class.java, intent).setup().get()
    }

    @Test
    fun provisioningModeIsFullyManagedOnlyWhenAllowed() {
        // When fully managed is among the allowed modes, that mode is returned. Without it the
        // activity cancels and finishes.
        val allowed = modeResult(arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE))
        assertEquals(Activity.RESULT_OK, shadowOf(allowed).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(allowed).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        val refused = modeResult(arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
        assertTrue(refused.isFinishing)
    }

    private fun pairingScreen(code: String): Activity {
        makeDeviceOwner()
        // The compliance screen receives the server origin and code in the admin extras.
        val intent = Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras(server.origin, code))
        return Robolectric.buildActivity(ProvisioningComplianceActivity::class.java, intent).setup().get()
    }

    private fun screenViews(activity: Activity): Pair<TextView, Button> {
        // Relies on the screen's layout order: a status TextView first, then the retry button.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return layout.getChildAt(0) as TextView to layout.getChildAt(1) as Button
    }

    @Test
    fun pairingScreenPairsWithTheOwnersServerAndFinishesOk() {
        val screen = pairingScreen("123456")
        idleUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val settings = Settings(app())
        // Only the first seven characters of the stored, sealed token are compared.
        assertEquals("legacy:", settings.prefs.getString("token", "")!!.take(7))
        println("Pairing screen ended with RESULT_OK, paired with ${settings.server} as ${settings.deviceId}")
    }

    @Test
    fun pairingScreenShowsTheRefusalAndOffersRetry() {
        val screen = pairingScreen("000000")
        val (status, button) = screenViews(screen)
        // The button is enabled again once the attempt has ended, so waiting on it waits for the
        // pairing result.
        idleUntil { button.isEnabled }
        assertEquals("pairing_rejected", status.text.toString())
        assertEquals("", Settings(app()).deviceId)
        button.performClick()
        // A retry disables the button until its attempt ends, and the refusal then shows again.
        assertEquals(false, button.isEnabled)
        idleUntil { button.isEnabled }
        assertEquals("pairing_rejected", status.text.toString())
    }

    private fun provisioningComplete(extras: android.os.PersistableBundle) {
        makeDeviceOwner()
        // Sent to the app's own package, the completion broadcast reaches its admin receiver,
        // whose pairing the test then waits for.
        app().sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .setPackage(app().packageName)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
    }

    @Test
    fun receiverPairsInTheBackground() {
        provisioningComplete(adminExtras(server.origin, "123456"))
        idleUntil { Settings(app()).deviceId.isNotBlank() }
        assertEquals(server.origin, Settings(app()).server)
    }

    @Test
    fun receiverRecordsInvalidExtras() {
        // An http server fails remember's strict origin check, and the receiver stores the fault
        // code as lastError.
        provisioningComplete(adminExtras("http://localhost", "123456"))
        idleUntil { Settings(app()).lastError.isNotEmpty() }
        assertEquals("provisioning_invalid", Settings(app()).lastError)
    }

    @Test
    fun rememberKeepsAPairingOnlyForTheSameServerAndCode() {
        Provisioning.remember(app(), adminExtras(server.origin, "123456"))
        Provisioning.resume(app())
        val settings = Settings(app())
        val paired = settings.deviceId
        // Upper case and a trailing slash normalise to the same origin, so remember keeps the
        // pairing and resume returns early with the same deviceId.
        Provisioning.remember(app(), adminExtras(server.origin.uppercase() + "/", "123456"))
        Provisioning.resume(app())
        assertEquals(paired, settings.deviceId)
        // A new code drops deviceId and token together; settings reads both values live.
        Provisioning.remember(app(), adminExtras(server.origin, "654321"))
        assertEquals("", settings.deviceId)
        assertEquals("", settings.prefs.getString("token", ""))
        // A blank code is refused before anything is stored.
        assertEquals("provisioning_invalid", fault { Provisioning.remember(app(), adminExtras(server.origin, " ")) })
    }

    @Test
    fun resumeRecordsWhyPairingFailed() {
        // With nothing stored yet, resume records not_provisioned instead of throwing.
        Provisioning.resume(app())
        assertEquals("not_provisioned", Settings(app()).lastError)
        Provisioning.remember(app(), adminExtras(server.origin, "123456"))
        server.close()
        // With the server closed the connection fails with an IOException, recorded as
        // server_unreachable, and deviceId stays blank.
        Provisioning.resume(app())
        assertEquals("server_unreachable", Settings(app()).lastError)
        assertEquals("", Settings(app()).deviceId)
    }
}
