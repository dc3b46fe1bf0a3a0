/*
 * Copies a downloaded APK into a directory as "verified-<id>.apk", but only after its size and
 * SHA-256 match the expected values. The bytes go first into "partial-<id>.apk" and are renamed
 * into place, so the verified name never points at an unchecked file. A verified copy that already
 * matches is reused. remove() deletes both names.
 */
package pl.belvivel.ownproxy

import java.io.File
import java.security.MessageDigest

object LegacyUpdateFile {
    fun file(directory: File, id: String): File {
        // Allows only 1 to 100 letters, digits, underscores or hyphens, so the id cannot add path
        // separators.
        if (!id.matches(Regex("[a-zA-Z0-9_-]{1,100}"))) throw DeviceFault("invalid_update_operation")
        val file = File(directory, "verified-$id.apk")
        // Rejects a target whose canonical parent is not the directory, for example when a symlink
        // redirects it.
        if (file.canonicalFile.parentFile != directory.canonicalFile) throw DeviceFault("update_storage_failed")
        return file
    }

    private fun matches(file: File, bytes: Long, sha256: String): Boolean {
        // Checking the length first avoids hashing a file of the wrong size.
        if (!file.isFile || file.length() != bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Compares lowercase hex, so sha256 must be 64 lowercase hex characters or it never
        // matches.
        return digest.digest().joinToString("") { "%02x".format(it) } == sha256
    }

    fun stage(source: File, directory: File, id: String, bytes: Long, sha256: String): File {
        if (!directory.isDirectory && !directory.mkdirs()) throw DeviceFault("installer_storage_unavailable")
        val target = file(directory, id)
        // A target that already matches the size and hash is returned without copying.
        if (matches(target, bytes, sha256)) return target
        // Keep 8 MiB of headroom beyond the file itself
        if (bytes <= 0 || bytes > Long.MAX_VALUE - (8 * 1024 * 1024) || directory.usableSpace < bytes + 8 * 1024 * 1024) {
            throw DeviceFault("insufficient_storage")
        }
        val temporary = File(directory, "partial-$id.apk")
        if (temporary.canonicalFile.parentFile != directory.canonicalFile) throw DeviceFault("update_storage_failed")
        try {
            // Removes a leftover partial file from an earlier attempt.
            temporary.delete()
            var copied = 0L
            source.inputStream().use { input -> temporary.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    copied += count
                    // Stops as soon as the source exceeds the declared size, before writing the
                    // extra bytes.
                    if (copied > bytes) throw DeviceFault("apk_size_mismatch")
                    output.write(buffer, 0, count)
                }
                // Syncs to disk before the stream closes, so the hash check and rename see durable
                // data.
                output.fd.sync()
            } }
            // Catches a source shorter than declared.
            if (temporary.length() != bytes) throw DeviceFault("apk_size_mismatch")
            if (!matches(temporary, bytes, sha256)) throw DeviceFault("apk_hash_mismatch")
            if (target.exists() && !target.delete()) throw DeviceFault("update_storage_failed")
            if (!temporary.renameTo(target)) throw DeviceFault("update_storage_failed")
            target.setReadOnly()
            return target
        } finally {
            // After a successful rename the temporary name no longer exists. On any failure this
            // removes the partial copy.
            temporary.delete()
        }
    }

    fun remove(directory: File, id: String) {
        // Also deletes the partial file, but only if it resolves inside the directory.
        file(directory, id).delete()
        (File(directory, "partial-$id.apk")).let { if (it.canonicalFile.parentFile == directory.canonicalFile) it.delete() }
    }
}
