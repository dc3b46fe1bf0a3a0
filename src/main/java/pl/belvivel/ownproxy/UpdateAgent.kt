/*
 * Keeps one self-update operation as JSON in preferences and moves it through its states. Server
 * commands prepare it (download and verify), install, cancel or acknowledge it; status and
 * reconcile report the state and correct it against pairing, the running build and the installer.
 * The download runs in a coroutine on the caller's scope. The object's monitor guards the stored
 * operation and the job and call fields, and the coroutine takes it again before promoting the
 * file. A manual install runs prepareManual, then manual, then manualResult. Files move from
 * partial-<id>.apk to verified-<id>.apk, with an optional staged copy in external cache.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

object UpdateAgent {
  /**
   * The running download and its HTTP call, held so stopDownload can cancel both. The coroutine's
   * finally block clears each one only if it still refers to that download's own job or call.
   */
  private var download: Job? = null
  private var downloadCall: Call? = null

  @Synchronized
  fun stopDownload() {
    // Cancelling the call ends a read that is blocked on the network; cancelling only the job
    // would leave it waiting.
    download?.cancel(); downloadCall?.cancel(); downloadCall = null; download = null
  }

  private fun prefs(context: Context) = Settings(context).prefs

  private fun directory(context: Context): File {
    val value = File(TokenStore.storage(context).filesDir, "updates")
    // Throws a DeviceFault when the directory is missing and cannot be created, so every file path
    // below depends on storage being available.
    if (!value.isDirectory && !value.mkdirs()) throw DeviceFault("update_storage_failed")
    return value
  }

  @Synchronized
  fun operation(context: Context): JSONObject? =
      prefs(context).getString("updateOperation", null)?.let(::JSONObject)

  @Synchronized
  private fun save(context: Context, operation: JSONObject) {
    // Written synchronously so the stored operation is durable before returning.
    if (!prefs(context).edit().putString("updateOperation", operation.toString()).commit())
        throw DeviceFault("update_storage_failed")
  }

  @Synchronized
  fun phase(context: Context, id: String, state: String, code: String? = null) {
    // Calls whose id differs from the stored operation are ignored, so a late update from an old
    // download cannot overwrite a newer operation.
    val value = operation(context) ?: return
    if (value.optString("id") != id) return
    value.put("state", state).put("changedAt", System.currentTimeMillis())
    // Set only on the first move to installing, so the five-minute limit in reconcile counts from
    // the first install request.
    if (state == "installing" && !value.has("installRequestedAt"))
        value.put("installRequestedAt", System.currentTimeMillis())
    // A null code removes any earlier code, so a past failure reason does not stay attached to a
    // new state.
    if (code == null) value.remove("code") else value.put("code", code)
    save(context, value)
  }

  /**
   * Lowercase hex, two characters per byte, so a SHA-256 value is always 64 characters.
   */
  private fun digest(bytes: ByteArray): String =
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun signer(context: Context): String {
    @Suppress("DEPRECATION")
    val signatures =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
    // Exactly one signer is required; zero or several signers are treated as unknown rather than
    // picking one.
    if (signatures == null || signatures.size != 1) throw DeviceFault("installed_signer_unknown")
    return digest(signatures[0].toByteArray())
  }

  /**
   * Throws JSONException on any missing field; only maxApi may be JSON null, which becomes a
   * Kotlin null.
   */
  private fun release(value: JSONObject) =
      UpdatePolicy.Release(
          value.getString("id"), value.getString("packageName"), value.getString("variant"),
          value.getLong("versionCode"), value.getInt("minApi"),
          if (value.isNull("maxApi")) null else value.getInt("maxApi"),
          value.getInt("protocolVersion"), value.getLong("bytes"), value.getString("sha256"),
          value.getString("signerSha256"), value.getString("url"))

  fun file(context: Context, id: String): File = File(directory(context), "verified-$id.apk")

  internal fun partial(context: Context, id: String): File = File(directory(context), "partial-$id.apk")

  private fun handoffDirectory(context: Context): File? =
      context.externalCacheDir?.let { File(it, "ownproxy-installer") }

  private fun removeHandoff(context: Context, id: String) {
    handoffDirectory(context)?.let { LegacyUpdateFile.remove(it, id) }
  }

  /**
   * Example: level 45 with scale 50 gives 90 percent; missing extras give -1. Any nonzero plugged
   * value counts as charging. The downloaded flag is passed to UpdatePolicy.resources.
   */
  internal fun resources(context: Context, release: UpdatePolicy.Release, downloaded: Boolean = false) {
    val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val percentage = if (level >= 0 && scale > 0) level * 100 / scale else -1
    val charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) > 0
    UpdatePolicy.resources(release, percentage, charging, directory(context).usableSpace, downloaded)
  }

  private fun admission(context: Context, release: UpdatePolicy.Release) {
    // Describes the running build to the policy as variant "legacy", version 23, with the current
    // SDK level and signer digest.
    UpdatePolicy.catalogue(
        release,
        UpdatePolicy.Installed(context.packageName, "legacy", 23L, Build.VERSION.SDK_INT, signer(context)),
        Settings(context).server)
  }

  /**
   * Hashes the file in 16 KiB chunks, then reads its package info. It requires exactly one signer
   * and the same "ownproxy.variant" metadata as the release. UpdatePolicy.archive receives the
   * package name, version, length, file hash and signer hash. minSdkVersion is read only on API 24
   * and above; below that, null is passed.
   */
  internal fun verify(context: Context, release: UpdatePolicy.Release, apk: File) {
    val digest = MessageDigest.getInstance("SHA-256")
    apk.inputStream().use { stream ->
      val buffer = ByteArray(16 * 1024)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    @Suppress("DEPRECATION")
    val archive =
        context.packageManager.getPackageArchiveInfo(
            apk.path, PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA)
            ?: throw DeviceFault("invalid_apk")
    @Suppress("DEPRECATION")
    val signatures = archive.signatures
    if (signatures == null || signatures.size != 1) throw DeviceFault("wrong_signer")
    val variant = archive.applicationInfo?.metaData?.getString("ownproxy.variant")
    if (variant != release.variant) throw DeviceFault("apk_variant_mismatch")
    UpdatePolicy.archive(
        release,
        UpdatePolicy.Archive(
            archive.packageName,
            @Suppress("DEPRECATION") archive.versionCode.toLong(),
            if (Build.VERSION.SDK_INT >= 24) archive.applicationInfo?.minSdkVersion else null,
            apk.length(), digest.digest().joinToString("") { "%02x".format(it) }, digest(signatures[0].toByteArray())))
  }

  @Synchronized
  fun command(context: Context, action: String, payload: JSONObject, scope: CoroutineScope, changed: () -> Unit) {
    val id = payload.getString("operationId")
    // The id must be 1 to 100 letters, digits, underscores or hyphens; every action rejects any
    // other id before touching storage.
    if (!id.matches(Regex("[a-zA-Z0-9_-]{1,100}"))) throw DeviceFault("invalid_update_operation")
    val value = operation(context)
    if (action == "cancel") {
      // A cancel is ignored silently if the id differs or the operation already reached the
      // installer or finished.
      if (value?.optString("id") == id && value.optString("state") !in listOf("installing", "installed", "unknown", "succeeded")) {
        stopDownload()
        phase(context, id, "cancelled"); file(context, id).delete(); partial(context, id).delete()
        removeHandoff(context, id)
        changed()
      }
      return
    }
    if (action == "ack") {
      // Acknowledged only when the recorded release is this installed version.
      if (value?.optString("id") == id && value.getJSONObject("release").getInt("versionCode") == 23) {
        phase(context, id, "succeeded"); file(context, id).delete(); partial(context, id).delete()
        removeHandoff(context, id)
        changed()
      }
      return
    }
    if (action == "prepare") {
      // A different id is refused while the stored operation is unfinished. If the stored
      // operation is the same id and not downloading, the call only notifies. A downloading
      // operation with no active job, for example after a restart, falls through and starts the
      // download again.
      if (value != null && value.optString("id") != id && value.optString("state") !in listOf("failed", "cancelled", "succeeded"))
          throw DeviceFault("update_in_progress")
      if (value?.optString("id") == id && value.optString("state") != "downloading") { changed(); return }
      if (download?.isActive == true) return
      val releasePayload = payload.getJSONObject("release")
      val release = release(releasePayload)
      // The checks run before save, so a rejected release leaves the stored operation as it was.
      admission(context, release)
      resources(context, release)
      val deadline = payload.getLong("deadline")
      // The deadline is compared as epoch milliseconds against System.currentTimeMillis.
      if (deadline <= System.currentTimeMillis()) throw DeviceFault("update_deadline_expired")
      // Discard the files of a finished earlier operation.
      if (value != null && value.optString("id") != id) {
        file(context, value.getString("id")).delete(); partial(context, value.getString("id")).delete()
        removeHandoff(context, value.getString("id"))
      }
      save(context, JSONObject().put("id", id).put("releaseId", release.id).put("release", releasePayload).put("state", "downloading").put("deadline", deadline).put("ownerServer", Settings(context).server).put("ownerDevice", Settings(context).deviceId).put("changedAt", System.currentTimeMillis()))
      download = scope.launch {
        val client = HttpCompat.client(context).newBuilder().followRedirects(false).followSslRedirects(false).readTimeout(30, TimeUnit.SECONDS).build()
        val temporary = partial(context, id)
        val call = client.newCall(Request.Builder().url(release.url).build()).apply { timeout().timeout(300, TimeUnit.SECONDS) }
        try {
          // Clears any leftover partial file from an earlier attempt before writing.
          temporary.delete(); ensureActive()
          synchronized(UpdateAgent) {
            val current = operation(context)
            // The call is registered only if the operation still reads downloading. A cancel that
            // ran before this point is seen here instead of being lost.
            if (current?.optString("id") != id || current.optString("state") != "downloading") throw CancellationException()
            downloadCall = call
          }
          call.execute().use { response ->
            if (HttpCompat.code(response) != 200) throw DeviceFault("update_download_failed")
            HttpCompat.stream(response).use { source ->
              temporary.outputStream().use { target ->
                var read = 0L; val buffer = ByteArray(16 * 1024)
                while (true) {
                  ensureActive()
                  // The deadline is checked before every chunk, so a slow download stops once it
                  // expires.
                  if (System.currentTimeMillis() > deadline) throw DeviceFault("update_deadline_expired")
                  val count = source.read(buffer)
                  if (count < 0) break
                  read += count
                  // Reading stops as soon as the total exceeds release.bytes. A shorter file still
                  // reaches verify, which passes its exact length to UpdatePolicy.archive.
                  if (read > release.bytes) throw DeviceFault("apk_size_mismatch")
                  target.write(buffer, 0, count)
                }
                // Flushes the bytes to disk before verify reads the file and before the rename.
                target.fd.sync()
              }
            }
          }
          ensureActive(); verify(context, release, temporary); resources(context, release, true)
          // The operation is rechecked because a cancel, or a new operation after it, may have
          // happened during verification; the file is promoted only while this one still downloads.
          synchronized(UpdateAgent) {
            val current = operation(context)
            if (current?.optString("id") != id || current.optString("state") != "downloading") throw CancellationException()
            val destination = file(context, id)
            // An earlier verified file with the same id is removed first so the rename has a free
            // target.
            if (destination.exists() && !destination.delete()) throw DeviceFault("update_storage_failed")
            if (!temporary.renameTo(destination)) throw DeviceFault("update_storage_failed")
            phase(context, id, "downloaded")
          }
        } catch (cancelled: CancellationException) {
          // Rethrown so a cancelled download is not recorded as failed.
          throw cancelled
        } catch (failure: Exception) {
          // A cancel closes the call, so the blocked read fails with an I/O error; that ends as
          // cancelled too.
          ensureActive()
          // A DeviceFault keeps its own code; any other exception is reported as
          // update_download_failed.
          phase(context, id, "failed", (failure as? DeviceFault)?.code ?: "update_download_failed")
        } finally {
          synchronized(UpdateAgent) {
            // A newer prepare may already have replaced these fields, so each is cleared only if
            // it is still this download's own.
            if (downloadCall === call) downloadCall = null
            if (download === coroutineContext[Job]) download = null
          }
          // Always runs. After a successful rename the partial file no longer exists, so the
          // delete does nothing then.
          temporary.delete(); HttpCompat.close(client); changed()
        }
      }
      // Notifies right away so the downloading state is reported while the coroutine runs.
      changed()
      return
    }
    if (action != "install") throw DeviceFault("unknown_update_command")
    if (value?.optString("id") != id) throw DeviceFault("update_not_downloaded")
    // A repeated install for an operation already past downloaded only notifies.
    if (value.optString("state") != "downloaded") { changed(); return }
    val release = release(value.getJSONObject("release"))
    admission(context, release)
    resources(context, release, true)
    // The file is verified again right before installing, so a file changed on disk since download
    // is not installed.
    verify(context, release, file(context, id))
    if (value.getLong("deadline") <= System.currentTimeMillis()) throw DeviceFault("update_deadline_expired")
    // Managed devices install through UpdateInstaller; otherwise the operation waits for the user
    // to confirm through manual.
    if (DeviceManagement.managed(context)) UpdateInstaller.install(context, id, file(context, id), release.versionCode)
    else phase(context, id, "waiting_user_action")
    changed()
  }

  @Synchronized
  fun reject(context: Context, payload: JSONObject, code: String) {
    // A missing release or an invalid id is dropped silently, since this path only records a
    // refused prepare.
    val id = payload.optString("operationId")
    val release = payload.optJSONObject("release") ?: return
    if (!id.matches(Regex("[a-zA-Z0-9_-]{1,100}"))) return
    val current = operation(context)
    if (current != null && current.optString("id") != id && current.optString("state") !in listOf("failed", "cancelled", "succeeded")) return
    if (current?.optString("id") == id && current.optString("state") in listOf("installing", "installed", "unknown", "succeeded")) return
    // Record the rejection unless another operation is active or this one already reached the installer.
    save(
        context,
        JSONObject().put("id", id).put("releaseId", release.getString("id"))
            .put("release", release).put("state", "failed").put("code", code)
            .put("changedAt", System.currentTimeMillis()))
  }

  @Synchronized
  fun failure(context: Context, id: String, code: String) {
    // Only the stored operation can be failed; other ids are ignored.
    if (operation(context)?.optString("id") == id) phase(context, id, "failed", code)
  }

  @Synchronized
  fun reconcile(context: Context) {
    val value = operation(context) ?: return
    val release = release(value.getJSONObject("release"))
    val settings = Settings(context)
    // Applies only to operations recorded with an owner, meaning those created by prepare. If the
    // server or device id has changed, an install already requested for a different build becomes
    // unknown. In every other case the operation is cancelled and its files are removed.
    if (value.has("ownerServer") &&
        (value.optString("ownerServer") != settings.server ||
            value.optString("ownerDevice") != settings.deviceId)) {
      // True when the recorded release is this installed legacy build.
      val legacyAck = release.versionCode == 23L &&
          release.variant == "legacy"
      if (value.has("installRequestedAt") && !legacyAck)
          phase(context, value.getString("id"), "unknown", "update_pairing_changed")
      else { phase(context, value.getString("id"), "cancelled", "update_pairing_changed"); file(context, value.getString("id")).delete(); partial(context, value.getString("id")).delete(); removeHandoff(context, value.getString("id")) }
      return
    }
    // Version 23 legacy is this build's own identity, so a requested install of it means the
    // update is now running.
    if (value.has("installRequestedAt") &&
        release.versionCode == 23L &&
        release.variant == "legacy" &&
        value.optString("state") != "succeeded") {
      // The requested release is the one now running, so it was installed.
      phase(context, value.getString("id"), "installed")
      return
    }
    // UpdateInstaller may change the stored operation, so it is read again below before the time
    // check.
    UpdateInstaller.reconcile(context, value)
    // An install still unconfirmed after five minutes becomes unknown.
    val current = operation(context) ?: return
    if (current.optString("state") == "installing" &&
        current.has("installRequestedAt") &&
        System.currentTimeMillis() - current.getLong("installRequestedAt") > 5 * 60_000L)
        phase(context, current.getString("id"), "unknown", "install_return_unconfirmed")
  }

  @Synchronized
  fun status(context: Context): JSONObject {
    // Reconciles first so the reported state is current. UpdateInstaller.reconcile runs again
    // below only to copy the installer session flags it returns.
    reconcile(context)
    return JSONObject()
        .put("supported", true)
        .put("installMode", if (DeviceManagement.managed(context)) "device_owner" else "confirmation")
        .also { result ->
          operation(context)?.let { value ->
            result.put("operation", JSONObject().put("id", value.getString("id")).put("releaseId", value.getString("releaseId")).put("state", value.getString("state")).also { out -> if (value.has("code")) out.put("code", value.getString("code")) }.also { out -> val installer = UpdateInstaller.reconcile(context, value); listOf("installerSessionPresent", "installerSessionActive").forEach { if (installer.has(it)) out.put(it, installer.get(it)) } })
          }
        }
  }

  @Synchronized
  fun prepareManual(context: Context): String {
    val value = operation(context) ?: throw DeviceFault("update_not_downloaded")
    val id = value.getString("id")
    if (value.optString("state") != "waiting_user_action")
        throw DeviceFault("update_not_waiting_for_confirmation")
    val release = release(value.getJSONObject("release"))
    admission(context, release); resources(context, release, true)
    verify(context, release, file(context, id))
    // On SDK levels that use the file installer, a verified copy is staged in external cache for
    // manual to hand over. Without external storage this fails.
    if (UpdatePolicy.usesFileInstaller(Build.VERSION.SDK_INT)) {
      val directory = handoffDirectory(context) ?: throw DeviceFault("installer_storage_unavailable")
      LegacyUpdateFile.stage(file(context, id), directory, id, release.bytes, release.sha256)
    }
    return id
  }

  @Synchronized
  fun manual(activity: Activity, id: String) {
    val value = operation(activity) ?: throw DeviceFault("update_not_downloaded")
    if (value.optString("id") != id || value.optString("state") != "waiting_user_action")
        throw DeviceFault("update_not_waiting_for_confirmation")
    // Without permission to install packages, it opens the settings screen and returns with the
    // state unchanged; manual must be called again afterwards.
    if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
      activity.startActivity(
          Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
      return
    }
    val uri =
        if (UpdatePolicy.usesFileInstaller(Build.VERSION.SDK_INT)) {
          val directory = handoffDirectory(activity) ?: throw DeviceFault("installer_storage_unavailable")
          val staged = LegacyUpdateFile.file(directory, id)
          if (!staged.isFile) throw DeviceFault("update_not_downloaded")
          Uri.fromFile(staged)
        } else {
          // Newer SDK levels hand over a content URI under the package's ".updates" authority, not
          // a file path.
          Uri.parse("content://${activity.packageName}.updates/$id.apk")
        }
    val intent =
        Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (Build.VERSION.SDK_INT >= 16)
        // Setting ClipData lets the read-permission flag cover the URI.
        intent.clipData = ClipData.newRawUri("Własna aktualizacja", uri)
    // Marked installing before launch so the installRequestedAt timeout applies. If the launch
    // throws, the operation becomes failed instead.
    phase(activity, id, "installing")
    try {
      // The request code 2457 lets the activity match its result to this install.
      activity.startActivityForResult(intent, 2457)
    } catch (_: Exception) {
      phase(activity, id, "failed", "installer_unavailable")
      throw DeviceFault("installer_unavailable")
    }
  }

  @Synchronized
  fun manualResult(context: Context, result: Int, packageResult: Int?) {
    reconcile(context)
    val current = operation(context) ?: return
    // Only installing or unknown operations are judged. When UpdatePolicy.manualFailure returns
    // null, the state is left for reconcile to settle.
    if (current.optString("state") !in listOf("installing", "unknown")) return
    UpdatePolicy.manualFailure(result, packageResult)?.let { code ->
      phase(context, current.getString("id"), "failed", code)
      removeHandoff(context, current.getString("id"))
    }
  }

  // Total size of stored and staged update files, or null when they cannot be read.
  fun updateBytes(context: Context): Long? {
    // A missing directory counts as zero through listFiles returning null. Failure to create the
    // updates directory throws, and that becomes null.
    return try {
      (directory(context).listFiles()?.sumOf { it.length() } ?: 0L) +
          (handoffDirectory(context)?.listFiles()?.sumOf { it.length() } ?: 0L)
    } catch (_: Exception) { null }
  }
}
