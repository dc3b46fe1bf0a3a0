package pl.belvivel.ownproxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TokenStoreTest {
    @Test
    fun sealedTokenOpensAndAForeignOneIsRefused() {
        val store = TokenStore()
        assertEquals("secret", store.open(store.seal("secret")))
        assertFalse(store.needsMigration(store.seal("secret")))
        val code = try { store.open("plain"); "none" } catch (e: DeviceFault) { e.code }
        assertEquals("token_unavailable_pair_again", code)
    }
}
