/*
 * Robolectric tests of the update path: UpdateAgent commands run against a local OwnerServer that
 * serves a generated APK, UpdatePolicy's checks, the provider that hands the APK to the installer,
 * and LegacyUpdateFile staging. Each test starts with settings that name the server and device-1,
 * a fixed package signer and an 80 percent battery. Commands run on an IO scope, and command()
 * joins their jobs before the state is read.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.belvivel.ownproxy.stubs.OwnerServer

@RunWith(RobolectricTestRunner::class)
class UpdateAgentTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: OwnerServer
    /**
     * Served as ownproxy-24.apk, the name in the release URL, at 1 KiB every 100 ms, so a download
     * takes about half a second and can be cancelled midway.
     */
    private val apk = ByteArray(5000) { (it * 7).toByte() }
    /**
     * Its SHA-256 is every release's signerSha256, and device() sets it as the package signature.
     */
    private val signer = Signature(byteArrayOf(1, 2, 3, 4))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var changes = 0

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Before
    fun device() {
        File(folder.root, "ownproxy-24.apk").writeBytes(apk)
        server = OwnerServer("123456", folder.root)
        // commit() writes at once. device-1 matches the ownerDevice that store() writes, and the
        // reconcile test uses device-0 for a changed pairing.
        Settings(app()).prefs.edit().putString("server", server.origin).putString("deviceId", "device-1").commit()
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).signatures = arrayOf(signer)
        // A sticky broadcast, so the agent's battery read sees 80 of 100, above the level the
        // policy test treats as low.
        app().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    }

    @After
    fun stop() = server.close()

    private fun release(bytes: Long = apk.size.toLong(), sha256: String = hex(apk)) = JSONObject()
        .put("id", "r24").put("packageName", app().packageName).put("variant", "standard")
        .put("versionCode", 24).put("minApi", 23).put("maxApi", JSONObject.NULL).put("protocolVersion", 1)
        .put("bytes", bytes).put("sha256", sha256).put("signerSha256", hex(signer.toByteArray()))
        .put("url", "${server.origin}/downloads/releases/ownproxy-24.apk")

    private fun payload(id: String, release: JSONObject = release(), deadline: Long = System.currentTimeMillis() + 60_000) =
        JSONObject().put("operationId", id).put("release", release).put("deadline", deadline)

    /** What the system reads from the downloaded APK, at both places the agent keeps it. */
    @Suppress("DEPRECATION")
    private fun archiveInfo(id: String) {
        // The shadow package manager returns this registered info for those paths, so tests that
        // download register it first: version 24, minSdk 23 and variant standard.
        val info = PackageInfo().apply {
            packageName = app().packageName
            versionCode = 24
            signatures = arrayOf(signer)
            applicationInfo = ApplicationInfo().apply {
                minSdkVersion = 23
                metaData = Bundle().apply { putString("ownproxy.variant", "standard") }
            }
        }
        for (file in listOf(UpdateAgent.partial(app(), id), UpdateAgent.file(app(), id)))
            shadowOf(app().packageManager).setPackageArchiveInfo(file.path, info)
    }

    private fun command(action: String, payload: JSONObject) {
        // A DeviceFault thrown at once reaches fault() before any join happens; the lambda counts
        // change callbacks.
        UpdateAgent.command(app(), action, payload, scope) { changes++ }
        // Waits for the jobs this command launched, so a download has ended before the state is
        // read.
        runBlocking { scope.coroutineContext[Job]!!.children.toList().joinAll() }
    }

    /**
     * optString gives an empty string when the operation has no code.
     */
    private fun state() = UpdateAgent.operation(app())!!.let { it.getString("state") to it.optString("code") }

    /**
     * Puts operation op straight into settings without a download; extra overrides fields.
     */
    private fun store(state: String, extra: JSONObject.() -> Unit = {}) {
        val operation = JSONObject().put("id", "op").put("releaseId", "r24").put("release", release())
            .put("state", state).put("ownerServer", server.origin).put("ownerDevice", "device-1").apply(extra)
        Settings(app()).prefs.edit().putString("updateOperation", operation.toString()).commit()
    }

    @Test
    fun preparesDownloadsAndHandsTheApkToTheInstaller() {
        archiveInfo("op1")
        command("prepare", payload("op1"))
        assertEquals("downloaded" to "", state())
        command("install", payload("op1"))
        // Without device owner, install stops at waiting_user_action, and prepareManual returns
        // that operation's id.
        assertEquals("waiting_user_action" to "", state())
        assertEquals("op1", UpdateAgent.prepareManual(app()))
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateAgent.manual(activity, "op1")
        // The installer was started for a result, with a content URI named after the id and read
        // permission granted.
        val installer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Uri.parse("content://pl.belvivel.ownproxy.updates/op1.apk"), installer.data)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider returns the exact APK bytes while the operation is installing.
        assertArrayEquals(apk, app().contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
        assertEquals("installing", UpdateAgent.status(app()).getJSONObject("operation").getString("state"))
        assertEquals(apk.size.toLong(), UpdateAgent.updateBytes(app()))
        // Result code 0, Activity.RESULT_CANCELED, records failed with installer_cancelled.
        UpdateAgent.manualResult(app(), 0, null)
        assertEquals("failed" to "installer_cancelled", state())
        assertTrue(changes >= 3)
    }

    @Test
    fun managedDeviceInstallIsRefusedByTheLegacyBuild() {
        archiveInfo("op1")
        command("prepare", payload("op1"))
        makeDeviceOwner()
        // Once the app is device owner, install faults instead of waiting for the user.
        assertEquals("device_owner_unsupported", fault { command("install", payload("op1")) })
    }

    @Test
    fun policyRefusesReleasesThatDoNotFit() {
        // Each copy changes one field of base, which the catalogue accepts, and must fail with its
        // paired code. The last three URLs change the host, add a dot-dot segment or add a query.
        val base = UpdatePolicy.Release("r24", "pkg", "standard", 24, 23, null, 1, 100, "a".repeat(64), "b".repeat(64),
            "https://owner.example/downloads/releases/r24.apk")
        val installed = UpdatePolicy.Installed("pkg", "legacy", 23, 35, "b".repeat(64))
        mapOf(
            base.copy(sha256 = "A".repeat(64)) to "invalid_release_metadata",
            base.copy(packageName = "other") to "wrong_package",
            base.copy(signerSha256 = "c".repeat(64)) to "wrong_signer",
            base.copy(versionCode = 23) to "version_not_newer",
            base.copy(variant = "legacy") to "release_api_unsupported",
            base.copy(maxApi = 34) to "release_api_unsupported",
            base.copy(protocolVersion = 2) to "release_protocol_unsupported",
            base.copy(url = "https://other.example/downloads/releases/r24.apk") to "untrusted_update_origin",
            base.copy(url = "https://owner.example/downloads/releases/../r24.apk") to "untrusted_update_origin",
            base.copy(url = "https://owner.example/downloads/releases/r24.apk?x") to "untrusted_update_origin",
        ).forEach { (release, code) ->
            assertEquals(code, fault { UpdatePolicy.catalogue(release, installed, "https://owner.example") })
        }
        // Accepted: a different host case and the explicit default port 443 leave the origin
        // unchanged.
        UpdatePolicy.catalogue(base, installed, "https://OWNER.example:443")
        // Unlimited storage isolates the battery check: 29 percent while not charging is low, and
        // -1 is unknown.
        assertEquals("battery_low", fault { UpdatePolicy.resources(base, 29, false, Long.MAX_VALUE) })
        assertEquals("battery_unknown", fault { UpdatePolicy.resources(base, -1, false, Long.MAX_VALUE) })
        // Charging lets 5 percent pass. For this 100-byte release, 8 MiB plus 300 bytes free is
        // enough and one byte less is not; once the APK is downloaded, 8 MiB plus 200 is enough.
        UpdatePolicy.resources(base, 5, true, 300 + 8L * 1024 * 1024)
        assertEquals("insufficient_storage", fault { UpdatePolicy.resources(base, 50, false, 299 + 8L * 1024 * 1024) })
        UpdatePolicy.resources(base, 50, false, 200 + 8L * 1024 * 1024, alreadyDownloaded = true)
    }

    @Test
    fun downloadFailsOnSizeOrHashMismatch() {
        archiveInfo("short")
        command("prepare", payload("short", release(bytes = apk.size - 1L)))
        assertEquals("failed" to "apk_size_mismatch", state())
        archiveInfo("hash")
        // A new id may prepare after a failed operation. The claimed hash is of one zero byte, so
        // this download fails on hash and the partial file is deleted.
        command("prepare", payload("hash", release(sha256 = hex(byteArrayOf(0)))))
        assertEquals("failed" to "apk_hash_mismatch", state())
        assertFalse(UpdateAgent.partial(app(), "hash").exists())
    }

    @Test
    fun prepareRefusesAnExpiredDeadlineAndAnotherOperation() {
        assertEquals("update_deadline_expired", fault { command("prepare", payload("late", deadline = 1)) })
        store("downloaded")
        // A downloaded operation blocks other ids, but ../op is refused as invalid first, even
        // though an operation is stored.
        assertEquals("update_in_progress", fault { command("prepare", payload("op2")) })
        assertEquals("invalid_update_operation", fault { command("prepare", payload("../op")) })
    }

    @Test
    fun cancelBeforeTheInstallerAndAckOfTheRunningBuild() {
        // Not joined, so the cancel lands mid-download; the loop waits up to about three seconds
        // for the partial file's first bytes.
        UpdateAgent.command(app(), "prepare", payload("op0"), scope) { changes++ }
        for (wait in 1..300) if (UpdateAgent.partial(app(), "op0").length() == 0L) Thread.sleep(10)
        command("cancel", payload("op0"))
        assertEquals("cancelled" to "", state())
        archiveInfo("op1")
        command("prepare", payload("op1"))
        // Cancelling after the download deletes the finished APK.
        command("cancel", payload("op1"))
        assertEquals("cancelled" to "", state())
        assertFalse(UpdateAgent.file(app(), "op1").exists())
        store("installing")
        // While installing, cancel changes nothing.
        command("cancel", payload("op"))
        assertEquals("installing" to "", state())
        // ack compares the release's versionCode with the running build: 24 stays installing and
        // 23 succeeds.
        command("ack", payload("op"))
        assertEquals("installing" to "", state())
        store("installing") { put("release", release().put("versionCode", 23)) }
        command("ack", payload("op"))
        assertEquals("succeeded" to "", state())
        // A later failure still overwrites succeeded, and reject records a failed operation for a
        // new id.
        UpdateAgent.failure(app(), "op", "late_failure")
        assertEquals("failed" to "late_failure", state())
        UpdateAgent.reject(app(), payload("op3"), "release_refused")
        assertEquals("failed" to "release_refused", state())
    }

    @Test
    fun reconcileSettlesPairingChangesAndUnconfirmedInstalls() {
        // An ownerDevice other than device-1 means the pairing changed: downloaded becomes
        // cancelled and installing becomes unknown. This check wins over the stale
        // installRequestedAt of 1.
        store("downloaded") { put("ownerDevice", "device-0") }
        UpdateAgent.reconcile(app())
        assertEquals("cancelled" to "update_pairing_changed", state())
        store("installing") { put("ownerDevice", "device-0").put("installRequestedAt", 1) }
        UpdateAgent.reconcile(app())
        assertEquals("unknown" to "update_pairing_changed", state())
        // An install requested more than five minutes ago settles as unknown; one requested just
        // now stays installing.
        store("installing") { put("installRequestedAt", System.currentTimeMillis() - 5 * 60_000L - 1000) }
        UpdateAgent.reconcile(app())
        assertEquals("unknown" to "install_return_unconfirmed", state())
        store("installing") { put("installRequestedAt", System.currentTimeMillis()) }
        UpdateAgent.reconcile(app())
        assertEquals("installing" to "", state())
    }

    @Test
    fun providerServesOnlyTheCurrentApkReadOnly() {
        // In waiting_user_action the provider serves op.apk and reports its 5000 bytes.
        store("waiting_user_action")
        UpdateAgent.file(app(), "op").writeBytes(apk)
        val resolver = app().contentResolver
        val uri = Uri.parse("content://pl.belvivel.ownproxy.updates/op.apk")
        resolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(apk.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        for ((target, mode) in listOf("op2.apk" to "r", "op.apk" to "w", "op.apk?x=1" to "r"))
            assertThrows(target + mode, FileNotFoundException::class.java) {
                resolver.openFileDescriptor(Uri.parse("content://pl.belvivel.ownproxy.updates/$target"), mode)
            }
        // At downloaded the same URI is refused, so serving depends on the stored state and not
        // only on the file.
        store("downloaded")
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri, "r") }
    }

    @Test
    fun legacyStagingReusesAVerifiedCopyAndRefusesMismatches() {
        val source = folder.newFile("source.apk").apply { writeBytes(apk) }
        val directory = File(folder.root, "handoff")
        // A stale one-byte partial file, which staging removes.
        File(directory.apply { mkdirs() }, "partial-op.apk").writeBytes(byteArrayOf(9))
        val staged = LegacyUpdateFile.stage(source, directory, "op", apk.size.toLong(), hex(apk))
        assertFalse(File(directory, "partial-op.apk").exists())
        // The source now differs, yet staging returns the same file: the existing verified copy is
        // reused without rereading the source.
        source.writeBytes(byteArrayOf(1))
        assertEquals(staged, LegacyUpdateFile.stage(source, directory, "op", apk.size.toLong(), hex(apk)))
        LegacyUpdateFile.remove(directory, "op")
        // The one-byte source fails a claimed size of 2 and then a wrong hash; neither leaves a
        // staged file.
        assertEquals("apk_size_mismatch", fault { LegacyUpdateFile.stage(source, directory, "op", 2, hex(byteArrayOf(1))) })
        assertEquals("apk_hash_mismatch", fault { LegacyUpdateFile.stage(source, directory, "op", 1, hex(byteArrayOf(2))) })
        assertFalse(LegacyUpdateFile.file(directory, "op").exists())
    }

    @Test
    fun manualFailureNamesTheInstallersResult() {
        // The first argument is the activity result code and the second an optional status. 0,
        // RESULT_CANCELED, means cancelled; 1 with -7 or -25 names the cause; 1 alone is a generic
        // rejection; -1, RESULT_OK, is no failure.
        assertEquals("installer_cancelled", UpdatePolicy.manualFailure(0, null))
        assertEquals("wrong_signer", UpdatePolicy.manualFailure(1, -7))
        assertEquals("version_not_newer", UpdatePolicy.manualFailure(1, -25))
        assertEquals("package_installer_rejected", UpdatePolicy.manualFailure(1, null))
        assertNull(UpdatePolicy.manualFailure(-1, null))
    }
}
