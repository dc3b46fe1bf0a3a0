package pl.belvivel.ownproxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SnapshotTest {
    class Node(val name: String, vararg children: Node) { val children = children.toMutableList() }

    private var held = 1
    private fun walk(root: Node) = SnapshotWalk<Node, Int>(root, 0, { it.children.size },
        { node, index -> node.children.getOrNull(index)?.also { held++ } }, { held++; it }, { held-- }, { it.name })

    @Test
    fun walkPagesPausesChecksAndReleasesEveryNode() {
        val tree = Node("root", Node("a", Node("a1")), Node("b"))
        val walk = walk(tree)
        val seen = mutableListOf<String>()
        var paused = false
        val visit = { node: Node, depth: Int, _: Int ->
            if (node.name == "b" && !paused) { paused = true; SnapshotWalk.Visit<Int>(null, "busy") }
            else { seen += "${node.name}@$depth"; SnapshotWalk.Visit<Int>(depth + 1) }
        }
        assertEquals(SnapshotWalk.Page(2, true, "visit_limit"), walk.next(2, {}, {}, visit))
        val saved = walk.checkpoint()
        assertEquals(SnapshotWalk.Page(1, true, "busy"), walk.next(5, {}, {}, visit))
        assertEquals(SnapshotWalk.Page(1, false, null), walk.next(5, {}, {}, visit))
        assertEquals(listOf("root@0", "a@1", "a1@2", "b@1"), seen)
        assertTrue(saved.valid({ true }, { x, y -> x === y }))
        tree.children.add(0, Node("new"))
        assertFalse(saved.valid({ true }, { x, y -> x === y }))
        assertEquals("0:child_prefix_changed", saved.lastValidationFailure)
        saved.close()
        walk.close()
        assertEquals(0, held)
    }

    @Test
    fun walkReportsMissingChildren() {
        var missing = 0
        val walk = SnapshotWalk<Node, Int>(Node("root"), 0, { 2 }, { _, _ -> null }, { it }, {})
        assertEquals(SnapshotWalk.Page(3, false, null), walk.next(5, {}, { missing++ }) { _, c, _ -> SnapshotWalk.Visit(c) })
        assertEquals(2, missing)
    }

    @Test
    fun textPagesNeverSplitASurrogatePair() {
        val text = "a\uD83D\uDE00b"
        assertEquals(SnapshotText.Page("a", 0, 1, 4), SnapshotText.page(text, 0, 2))
        assertEquals(SnapshotText.Page("\uD83D\uDE00b", 1, null, 4), SnapshotText.page(text, 1, 16))
        assertEquals("invalid_text_offset", fault { SnapshotText.page(text, 2, 2) })
        assertEquals("invalid_text_limit", fault { SnapshotText.page(text, 0, 1) })
        assertEquals("invalid_text_offset", fault { SnapshotText.checkedOffset(Int.MAX_VALUE + 1L) })
        assertEquals("a", SnapshotText.prefix(text, 2))
        assertTrue(SnapshotText.providerLimitSuspected("x".repeat(10_000)))
        assertFalse(SnapshotText.providerLimitSuspected("x".repeat(9_996)))
    }

    @Test
    fun linkResolvesFromTheExtraOrOneDistinctSpan() {
        assertEquals(SnapshotLink.Value(null, "redacted"), SnapshotLink.resolve("https://a", listOf("https://b"), true))
        assertEquals(SnapshotLink.Value("https://a", "chrome_extra"), SnapshotLink.resolve("https://a", listOf("https://b")))
        assertEquals(SnapshotLink.Value("https://b", "url_span"), SnapshotLink.resolve("", listOf("", "https://b", "https://b")))
        assertEquals(SnapshotLink.Value(null, "ambiguous_spans"), SnapshotLink.resolve(null, listOf("https://b", "https://c")))
        assertNull(SnapshotLink.resolve(null, emptyList()).url)
    }
}
