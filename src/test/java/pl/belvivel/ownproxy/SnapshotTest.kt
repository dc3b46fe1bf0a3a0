/*
 * Tests SnapshotWalk's paged, pausable depth-first walk with its checkpoints and validation, plus
 * SnapshotText paging and SnapshotLink resolution. held starts at 1 for the root. It counts every
 * node the walk takes from the tree or copies, minus every release, so held returning to 0 shows
 * that nothing stays held.
 */
package pl.belvivel.ownproxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SnapshotTest {
    /**
     * Children are a mutable list so tests can insert, replace or clear them between validations.
     */
    class Node(var name: String, vararg children: Node) { val children = children.toMutableList() }

    private var held = 1
    /**
     * The walk takes a child count, a child lookup that counts a held node, copy, release, and the
     * node's name as its compared value; a lookup past the end returns null.
     */
    private fun walk(root: Node, copy: (Node) -> Node = { held++; it }) = SnapshotWalk<Node, Int>(root, 0, { it.children.size },
        { node, index -> node.children.getOrNull(index)?.also { held++ } }, copy, { held-- }, { it.name })
    /**
     * A visit that keeps its context, so every child is entered.
     */
    private val enter = { _: Node, context: Int, _: Int -> SnapshotWalk.Visit(context) }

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
        // Page holds the visit count, whether more remains and why the page stopped: two visits,
        // root and a, reach the limit of 2.
        assertEquals(SnapshotWalk.Page(2, true, "visit_limit"), walk.next(2, {}, {}, visit))
        val saved = walk.checkpoint()
        // Visiting b returns no context with a reason, which pauses the page after a1 without
        // counting b. The next page visits b again and ends the walk.
        assertEquals(SnapshotWalk.Page(1, true, "busy"), walk.next(5, {}, {}, visit))
        assertEquals(SnapshotWalk.Page(1, false, null), walk.next(5, {}, {}, visit))
        assertEquals(listOf("root@0", "a@1", "a1@2", "b@1"), seen)
        assertTrue(saved.valid({ true }, { x, y -> x === y }))
        tree.children.add(0, Node("new"))
        // A child inserted before the ones already walked invalidates the checkpoint; the failure
        // names node 0 and the reason.
        assertFalse(saved.valid({ true }, { x, y -> x === y }))
        assertEquals("0:child_prefix_changed", saved.lastValidationFailure)
        saved.close()
        walk.close()
        assertEquals(0, held)
    }

    @Test
    fun validNamesTheFirstChangeAndAdoptsAddedChildren() {
        val a = Node("a", Node("a1"))
        val tree = Node("root", a, Node("b"))
        val walk = walk(tree)
        walk.next(2, {}, {}, enter)
        fun failure(refresh: Boolean = true) =
            if (walk.valid({ refresh }, { x, y -> x === y })) null else walk.lastValidationFailure
        // A refresh that reports false fails validation at the root.
        assertEquals("0:refresh", failure(false))
        tree.name = "renamed"
        assertEquals("0:node_changed", failure())
        tree.name = "root"
        tree.children[0] = Node("a")
        // Identity comparison catches a replacement child even though its name matches; index 1 is
        // the walked node a.
        assertEquals("1:parent_child", failure())
        tree.children.clear()
        // The expected and actual child counts follow the reason.
        assertEquals("0:child_count:2:0", failure())
        tree.children += listOf(a, Node("b"), Node("c"))
        // Children appended after the walked ones are adopted, and the next page visits a1, b and
        // c.
        assertNull(failure())
        assertEquals(SnapshotWalk.Page(3, false, null), walk.next(5, {}, {}, enter))
        walk.close()
        assertEquals("closed", failure())
        assertEquals(0, held)
    }

    @Test
    fun aFailedCheckpointAndSkippedChildrenHoldNoNodes() {
        val tree = Node("root", Node("a", Node("a1")), Node("b", Node("b1")))
        var copies = 0
        val walk = walk(tree) { if (++copies == 2) throw IllegalStateException("copy"); held++; it }
        walk.next(2, {}, {}, enter)
        assertEquals(2, held)
        // The second copy throws and the first copy is released, so held stays at 2, for root and
        // a.
        assertEquals("copy", assertThrows(IllegalStateException::class.java) { walk.checkpoint() }.message)
        assertEquals(2, held)
        val seen = mutableListOf<String>()
        // A null context without a reason skips b's children, and a finished walk releases its
        // nodes without close.
        walk.next(5, {}, {}) { node, context, _ -> seen += node.name; SnapshotWalk.Visit(context.takeIf { node.name != "b" }) }
        assertEquals(listOf("a1", "b"), seen)
        assertEquals(0, held)
    }

    @Test
    fun walkReportsMissingChildren() {
        var missing = 0
        val walk = SnapshotWalk<Node, Int>(Node("root"), 0, { 2 }, { _, _ -> null }, { it }, {})
        // Two children are reported but the lookup yields none. Each missing slot is reported and
        // still counts, which gives 3 together with the root.
        assertEquals(SnapshotWalk.Page(3, false, null), walk.next(5, {}, { missing++ }, enter))
        assertEquals(2, missing)
    }

    @Test
    fun textPagesNeverSplitASurrogatePair() {
        val text = "a\uD83D\uDE00b"
        // A limit of 2 would end inside the surrogate pair, so the page holds only "a" with next
        // offset 1 of length 4. The last page has no next offset.
        assertEquals(SnapshotText.Page("a", 0, 1, 4), SnapshotText.page(text, 0, 2))
        assertEquals(SnapshotText.Page("\uD83D\uDE00b", 1, null, 4), SnapshotText.page(text, 1, 16))
        // Offsets below zero, inside a surrogate pair or past the end are refused.
        for (offset in listOf(-1, 2, 5)) assertEquals("invalid_text_offset", fault { SnapshotText.page(text, offset, 2) })
        // Limits of 2 and 16 are accepted here, while 1 and 16,001 are refused.
        for (limit in listOf(1, 16_001)) assertEquals("invalid_text_limit", fault { SnapshotText.page(text, 0, limit) })
        for (offset in listOf(-1L, Int.MAX_VALUE + 1L)) assertEquals("invalid_text_offset", fault { SnapshotText.checkedOffset(offset) })
        assertEquals(Int.MAX_VALUE, SnapshotText.checkedOffset(Int.MAX_VALUE.toLong()))
        // The prefix stops before a pair it would split.
        assertEquals("a", SnapshotText.prefix(text, 2))
        assertTrue(SnapshotText.providerLimitSuspected("x".repeat(10_000)))
        // The test places the suspected provider limit between 9,996 and 10,000 characters.
        assertFalse(SnapshotText.providerLimitSuspected("x".repeat(9_996)))
    }

    @Test
    fun linkResolvesFromTheExtraOrOneDistinctSpan() {
        // With redaction set neither value is returned; otherwise a non-empty extra wins over
        // spans.
        assertEquals(SnapshotLink.Value(null, "redacted"), SnapshotLink.resolve("https://a", listOf("https://b"), true))
        assertEquals(SnapshotLink.Value("https://a", "chrome_extra"), SnapshotLink.resolve("https://a", listOf("https://b")))
        // Blank entries and duplicates are ignored, leaving one distinct span.
        assertEquals(SnapshotLink.Value("https://b", "url_span"), SnapshotLink.resolve("", listOf("", "https://b", "https://b")))
        assertEquals(SnapshotLink.Value(null, "ambiguous_spans"), SnapshotLink.resolve(null, listOf("https://b", "https://c")))
        assertEquals(SnapshotLink.Value(null, "unavailable"), SnapshotLink.resolve(null, emptyList()))
        // The digest's bytes are compared as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            SnapshotLink.digest("abc").joinToString("") { "%02x".format(it) })
    }
}
