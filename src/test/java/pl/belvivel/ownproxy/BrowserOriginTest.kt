/*
 * Checks how BrowserOrigin normalises https origins and that it refuses anything else.
 */
package pl.belvivel.ownproxy

import org.junit.Assert.assertEquals
import org.junit.Test

class BrowserOriginTest {

    @Test
    fun originsAreNormalisedAndObservedUrlsMustMatch() {
        // Scheme and host are lowercased, and the default port 443 and a trailing slash are
        // dropped.
        assertEquals("https://owner.example", BrowserOrigin.https("HTTPS://Owner.Example:443/", true))
        assertEquals("https://[::1]:8443", BrowserOrigin.https("https://[::1]:8443"))
        // requireMatch returns the expected origin when the observed URL's origin matches it. Host
        // case and the path, query and fragment are ignored.
        assertEquals("https://owner.example:8443", BrowserOrigin.requireMatch("https://owner.example:8443", "https://OWNER.example:8443/a?b#c"))
        // A different port is a mismatch, not an invalid URL.
        assertEquals("origin_mismatch", fault { BrowserOrigin.requireMatch("https://owner.example", "https://owner.example:444/") })
    }

    @Test
    fun schemesUserInfoBadAuthoritiesAndPathsAreRefused() {
        for (bad in listOf("http://owner.example", "https://user@owner.example", "https://owner_example", "https://owner.example:0",
                "https://owner.example:70000", "not a url", "https:///x", "https://owner.example/path", "https://owner.example/?q", "https://owner.example#f"))
            // The offending input is the assertion message, so a failure names it.
            assertEquals(bad, "invalid_origin", fault { BrowserOrigin.https(bad, true) })
        // An http URL is refused as invalid before any comparison, rather than reported as a
        // mismatch.
        assertEquals("invalid_origin", fault { BrowserOrigin.requireMatch("https://owner.example", "http://owner.example/") })
    }
}
