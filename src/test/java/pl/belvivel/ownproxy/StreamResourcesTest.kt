/*
 * Checks that StreamResources runs each registered release once on close, goes on past a release
 * that throws, and does nothing on a second close.
 */
package pl.belvivel.ownproxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamResourcesTest {
    @Test
    fun everyReleaseRunsOnceEvenAfterClose() {
        val released = mutableListOf<String>()
        val resources = StreamResources()
        assertTrue(resources.register { released += "a" })
        assertTrue(resources.register { throw IllegalStateException("broken") })
        assertTrue(resources.register { released += "c" })
        resources.close()
        resources.close()
        assertTrue(resources.closed)
        // Registering after close returns false but still runs the release at once, which is why
        // "late" ends the list.
        assertFalse(resources.register { released += "late" })
        assertEquals(listOf("a", "c", "late"), released)
    }
}
