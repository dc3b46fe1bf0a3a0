/*
 * Validates app updates in stages, and each stage throws DeviceFault with a reason code at the
 * first check that fails. catalogue compares a release's metadata with the installed package and
 * requires the download URL to share the server's HTTPS origin. resources checks battery and free
 * space before a download, and archive compares the downloaded file's measured properties with its
 * release. manualFailure turns an installer activity result into a reason code or null.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import java.net.URI

/** Update policy: compatibility and safety checks for releases and downloaded archives. */
object UpdatePolicy {
    /**
     * Regex.matches needs the whole string to match, so only exactly 64 lowercase hex characters
     * pass and uppercase digests fail.
     */
    private val fingerprint = Regex("[a-f0-9]{64}")
    /**
     * resources requires this 8 MiB on top of the multiple of the archive size.
     */
    private const val reserve = 8L * 1024L * 1024L

    data class Release(
        val id: String,
        val packageName: String,
        val variant: String,
        val versionCode: Long,
        val minApi: Int,
        val maxApi: Int?,
        val protocolVersion: Int,
        val bytes: Long,
        val sha256: String,
        val signerSha256: String,
        val url: String,
    )

    data class Installed(
        val packageName: String,
        val variant: String,
        val versionCode: Long,
        val api: Int,
        val signerSha256: String,
    )

    data class Archive(
        val packageName: String,
        val versionCode: Long,
        val minApi: Int?,
        val bytes: Long,
        val sha256: String,
        val signerSha256: String,
    )

    fun usesFileInstaller(api: Int): Boolean = api < 24

    /**
     * The checks run in a fixed order, so bad metadata reports invalid_release_metadata even if
     * the package or signer also differs.
     */
    fun catalogue(release: Release, installed: Installed, server: String) {
        // The size bound keeps bytes * 3 + reserve from overflowing in resources().
        if (!Regex("[a-zA-Z0-9_.-]{1,100}").matches(release.id)
            || release.versionCode !in 1L..Int.MAX_VALUE.toLong()
            || release.bytes !in 1L..(Long.MAX_VALUE - reserve) / 3L
            || !fingerprint.matches(release.sha256)
            || !fingerprint.matches(release.signerSha256)
            || release.minApi < 14
            || release.maxApi?.let { it < release.minApi } == true
        ) throw DeviceFault("invalid_release_metadata")
        if (release.packageName != installed.packageName)
            throw DeviceFault("wrong_package")
        if (release.signerSha256 != installed.signerSha256)
            throw DeviceFault("wrong_signer")
        if (release.versionCode <= installed.versionCode)
            throw DeviceFault("version_not_newer")
        // Standard releases need api 23 or higher and legacy ones 22 or lower, on top of
        // minApi..maxApi. A null maxApi leaves the top of the range open.
        if (release.variant !in listOf("standard", "legacy")
            || installed.api < release.minApi
            || release.maxApi?.let { installed.api > it } == true
            || (release.variant == "standard" && installed.api < 23)
            || (release.variant == "legacy" && installed.api > 22)
        ) throw DeviceFault("release_api_unsupported")
        if (release.protocolVersion != 1)
            throw DeviceFault("release_protocol_unsupported")
        fun origin(uri: URI): String =
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null)
                throw DeviceFault("untrusted_update_origin")
            else "https://${uri.host.lowercase()}:${if (uri.port == -1) 443 else uri.port}"
        val download = try { URI(release.url) } catch (_: Exception) { throw DeviceFault("untrusted_update_origin") }
        val trusted = try { URI(server) } catch (_: Exception) { throw DeviceFault("untrusted_update_origin") }
        // Comparing rawPath with its normalized form rejects "." and ".." segments. The path must
        // also name an .apk directly under /downloads/releases/.
        if (origin(download) != origin(trusted)
            || download.query != null
            || download.rawPath != download.normalize().rawPath
            || !Regex("/downloads/releases/[a-zA-Z0-9_.-]{1,150}\\.apk").matches(download.rawPath)
        ) throw DeviceFault("untrusted_update_origin")
    }

    /**
     * An unplugged device needs 30 to 100 percent battery, and a negative percent gives
     * battery_unknown. For a 100 MB archive not yet downloaded, free space must be at least 300 MB
     * plus 8 MiB, or 200 MB plus 8 MiB once alreadyDownloaded is true.
     */
    fun resources(release: Release, batteryPercent: Int, plugged: Boolean, availableBytes: Long, alreadyDownloaded: Boolean = false) {
        if (!plugged && (batteryPercent !in 30..100)) {
            throw DeviceFault(if (batteryPercent < 0) "battery_unknown" else "battery_low")
        }
        val factor = if (alreadyDownloaded) 2L else 3L
        if (release.bytes <= 0 || release.bytes > (Long.MAX_VALUE - reserve) / factor ||
            availableBytes < release.bytes * factor + reserve
        ) throw DeviceFault("insufficient_storage")
    }

    fun archive(release: Release, actual: Archive) {
        if (actual.bytes != release.bytes) throw DeviceFault("apk_size_mismatch")
        if (actual.sha256 != release.sha256) throw DeviceFault("apk_hash_mismatch")
        if (actual.packageName != release.packageName) throw DeviceFault("wrong_package")
        if (actual.signerSha256 != release.signerSha256) throw DeviceFault("wrong_signer")
        if (actual.versionCode != release.versionCode) throw DeviceFault("apk_version_mismatch")
        // A null minApi skips only this comparison, and every other field must equal the release.
        if (actual.minApi != null && actual.minApi != release.minApi) throw DeviceFault("apk_api_mismatch")
    }

    // packageResult holds the package manager's INSTALL_FAILED_* code.
    fun manualFailure(result: Int, packageResult: Int?): String? = when (result) {
        // Any result other than RESULT_CANCELED or RESULT_FIRST_USER gives null.
        Activity.RESULT_CANCELED -> "installer_cancelled"
        // Any packageResult not listed, including null, gives package_installer_rejected.
        Activity.RESULT_FIRST_USER -> when (packageResult) {
            -3 -> "installer_invalid_uri"
            -2 -> "installer_invalid_apk"
            -4 -> "insufficient_storage"
            -7 -> "wrong_signer"
            -25 -> "version_not_newer"
            else -> "package_installer_rejected"
        }
        else -> null
    }
}
