/*
 * Samples process health: memory PSS, open file descriptor count, update storage size and the
 * bytes and file count found under the app's own storage directories. Every reading is guarded so
 * a failure yields JSON null or sets filesPartial rather than throwing. The file walk shares one
 * set of counters across all roots, so MAX_FILES caps the total, not each directory.
 */
package pl.belvivel.ownproxy

import android.content.Context
import android.os.Debug
import java.io.File
import org.json.JSONObject

object DeviceMetrics {
    private const val MAX_FILES = 256
    private const val MAX_DEPTH = 4

    fun sample(context: Context): JSONObject {
        val pss = runCatching {
            Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }.totalPss
        }.getOrNull()
        // Each entry in /proc/self/fd is one open descriptor of this process.
        val fds = runCatching { File("/proc/self/fd").list()?.size }.getOrNull()
        var fileCount = 0
        var visited = 0
        var bytes = 0L
        var partial = false
        // Bounded walk; symlinks, unreadable dirs and hitting the limits mark the result as partial
        fun visit(file: File, depth: Int) {
            if (!file.exists()) return
            // visited counts every path tried, directories included. Roots start at depth 0, so
            // entries down to four levels below a root are read.
            if (depth > MAX_DEPTH || visited++ >= MAX_FILES) { partial = true; return }
            runCatching {
                // A canonical path that differs from the absolute one means a symlink in the path,
                // and it is skipped. Roots are passed already canonical, so they are not flagged
                // themselves.
                if (file.canonicalFile != file.absoluteFile) { partial = true; return }
                if (file.isFile) { fileCount++; bytes += file.length() }
                else (file.listFiles() ?: run { partial = true; return }).forEach {
                    // Checks the cap before each child so a large directory stops early.
                    if (visited >= MAX_FILES) { partial = true; return }
                    visit(it, depth + 1)
                }
            }.onFailure { partial = true }
        }
        runCatching {
            val storage = TokenStore.storage(context)
            listOf(context.filesDir, context.cacheDir, storage.filesDir, storage.cacheDir)
                .distinctBy { it.absolutePath }.forEach { visit(File(it.canonicalPath), 0) }
            // The parents of filesDir give access to the sibling shared_prefs and databases
            // directories.
            listOf(context.filesDir.parentFile, storage.filesDir.parentFile).distinctBy { it?.absolutePath }.forEach { parent ->
                parent?.let {
                    visit(File(File(it, "shared_prefs").canonicalPath), 0)
                    visit(File(File(it, "databases").canonicalPath), 0)
                }
            }
        }.onFailure { partial = true }
        return JSONObject()
            .put("pssKiB", pss ?: JSONObject.NULL)
            .put("openFdCount", fds ?: JSONObject.NULL)
            .put("updateBytes", UpdateAgent.updateBytes(context) ?: JSONObject.NULL)
            .put("ownedBytes", bytes)
            .put("ownedFileCount", fileCount)
            .put("filesPartial", partial)
    }
}
