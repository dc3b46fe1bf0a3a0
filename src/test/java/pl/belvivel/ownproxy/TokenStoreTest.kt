/*
 * Checks that TokenStore opens what it sealed, needs no migration for a fresh seal, and refuses an
 * unsealed value with token_unavailable_pair_again.
 */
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
        assertEquals("token_unavailable_pair_again", fault { store.open("plain") })
    }
}
