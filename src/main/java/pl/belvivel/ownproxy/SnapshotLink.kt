/*
 * Chooses a snapshot URL by precedence (redaction, then a non-empty extra, then exactly one span)
 * and reports which rule decided it; also hashes strings with SHA-256.
 */
package pl.belvivel.ownproxy

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SnapshotLink {
    data class Value(val url: String?, val source: String)

    fun resolve(extra: String?, spans: List<String>, redacted: Boolean = false): Value =
        when {
            redacted -> Value(null, "redacted")
            !extra.isNullOrEmpty() -> Value(extra, "chrome_extra")
            else -> spans.filter { it.isNotEmpty() }.distinct()
                .let {
                    // Empty spans are dropped and duplicates count once, so ["a", "", "a"] yields
                    // "a" as url_span, while two different spans yield no URL.
                    when (it.size) {
                        1 -> Value(it[0], "url_span")
                        0 -> Value(null, "unavailable")
                        else -> Value(null, "ambiguous_spans")
                    }
                }
        }

    @Throws(NoSuchAlgorithmException::class)
    fun digest(value: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
}
