/*
 * Collects release callbacks and runs them once on close, or right away when the collection is
 * already closed.
 */
package pl.belvivel.ownproxy

internal class StreamResources {
    @Volatile
    var closed: Boolean = false
        private set
    private val releases = mutableListOf<() -> Unit>()

    /**
     * Returns true if stored, or false after running release at once.
     */
    fun register(release: () -> Unit): Boolean {
        synchronized(this) {
            if (!closed) {
                releases += release
                return true
            }
        }
        releaseSafely(release)
        return false
    }

    fun close() {
        val actions =
            synchronized(this) {
                // Only the first close takes the list, so each action runs once.
                if (closed) return
                closed = true
                releases.toList().also { releases.clear() }
            }
        // Actions run outside the lock, in order of registration.
        actions.forEach { releaseSafely(it) }
    }

    private fun releaseSafely(release: () -> Unit) {
        try {
            release()
        } catch (e: Exception) {
        }
    }
}
