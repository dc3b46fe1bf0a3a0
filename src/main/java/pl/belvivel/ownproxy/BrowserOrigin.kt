package pl.belvivel.ownproxy

import java.net.URI
import java.util.Locale

object BrowserOrigin {
    fun https(value: String, originOnly: Boolean = false): String {
        // parseServerAuthority forces host and port parsing and throws when the authority is not a
        // server host.
        val uri = try { URI(value).parseServerAuthority() } catch (_: Exception) {
            throw DeviceFault("invalid_origin")
        }
        val host = uri.host?.lowercase() ?: throw DeviceFault("invalid_origin")
        val scheme = uri.scheme?.lowercase()
        val portOk = uri.port == -1 || uri.port in 1..0xffff
        if (scheme != "https" || uri.rawUserInfo != null || !portOk) {
            throw DeviceFault("invalid_origin")
        }
        // In origin-only mode the path must be absent, empty or "/", with no query or fragment.
        if (originOnly && (!(uri.rawPath in setOf(null, "", "/")) || uri.rawQuery != null || uri.rawFragment != null)) {
            throw DeviceFault("invalid_origin")
        }
        // IPv6 literals are always rendered in brackets
        val rendered = if (host.contains(':')) "[${host.removePrefix("[").removeSuffix("]")}]" else host
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://$rendered$port"
    }
    fun requireMatch(expected: String, observed: String): String {
        val expectedOrigin = https(expected, true)
        if (expectedOrigin != https(observed)) throw DeviceFault("origin_mismatch")
        return expectedOrigin
    }
}
