/*
 * Walks a tree depth first in pages, using caller callbacks to count, fetch, copy, release and
 * sign nodes, and keeps a stack of frames from the root to the current node. next visits nodes up
 * to a limit and pushes each fetched child, while settle pops finished frames and releases their
 * nodes. Each frame chains a SHA-256 digest over the children it has fetched, so valid can later
 * refetch them and tell whether the stack still matches the tree. checkpoint copies the stack so a
 * walk can resume independently, and close releases every node still held.
 */
package pl.belvivel.ownproxy

import java.io.Closeable
import java.security.MessageDigest

/**
 * Takes an already built stack; checkpoint uses it to wrap copied frames that share the same
 * callbacks.
 */
internal class SnapshotWalk<N, C> private constructor(
    private val frames: MutableList<Frame<N, C>>,
    private val count: (N) -> Int,
    private val child: (N, Int) -> N?,
    private val copy: (N) -> N,
    private val release: (N) -> Unit,
    private val signature: (N) -> String,
) : Closeable {
    /**
     * Seeds the stack with the root at depth 0, counting and signing the root once here.
     */
    constructor(
        root: N,
        context: C,
        count: (N) -> Int,
        child: (N, Int) -> N?,
        copy: (N) -> N,
        release: (N) -> Unit,
        signature: (N) -> String = { it?.hashCode()?.toString() ?: "0" },
    ) : this(
        mutableListOf(Frame(root, context, 0, count(root), signature(root))),
        count,
        child,
        copy,
        release,
        signature,
    )

    /**
     * Once set, next and checkpoint fail their check and valid rejects with "closed".
     */
    var closed = false
        private set

    /**
     * Holds "closed" or "position:reason" from the latest valid call, and null after a pass.
     */
    var lastValidationFailure: String? = null
        private set

    /**
     * index is the next child position to fetch, and prefix digests children 0 to index-1; entered
     * turns true once the node has been visited.
     */
    private data class Frame<N, C>(
        val node: N,
        val context: C,
        val depth: Int,
        var children: Int,
        val signature: String,
        var entered: Boolean = false,
        var childContext: C? = null,
        var index: Int = 0,
        var prefix: ByteArray = ByteArray(32),
    )

    /**
     * Copies every node and byte array, so the new walk and this one can advance and close
     * separately.
     */
    fun checkpoint(): SnapshotWalk<N, C> {
        check(!closed)
        val copiedFrames = mutableListOf<Frame<N, C>>()
        try {
            frames.forEach {
                copiedFrames +=
                    Frame(
                        node = copy(it.node),
                        context = it.context,
                        depth = it.depth,
                        children = it.children,
                        signature = it.signature,
                        entered = it.entered,
                        childContext = it.childContext,
                        index = it.index,
                        prefix = it.prefix.copyOf(),
                    )
            }
        } catch (e: Exception) {
            // Frames copied before the failure are released so their nodes are not leaked.
            copiedFrames.forEach { release(it.node) }
            throw e
        }
        return SnapshotWalk(copiedFrames, count, child, copy, release, signature)
    }

    // Chains a SHA-256 digest over the children seen so far, so a later check can detect changes.
    private fun extend(
        prefix: ByteArray,
        position: Int,
        childSignature: String?,
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(prefix)
        // Position is written big-endian, for example 258 gives 0,0,1,2, followed by a flag so a
        // missing child never digests like a child with an empty signature.
        digest.update(
            byteArrayOf(
                (position ushr 24).toByte(),
                (position ushr 16).toByte(),
                (position ushr 8).toByte(),
                position.toByte(),
                (if (childSignature == null) 0 else 1).toByte(),
            ),
        )
        childSignature?.let { digest.update(it.toByteArray(Charsets.UTF_8)) }
        return digest.digest()
    }

    /**
     * Rechecks every frame from the root down and stops at the first mismatch; guard runs before
     * each frame and before each child.
     */
    fun valid(
        refresh: (N) -> Boolean,
        same: (N, N) -> Boolean,
        guard: () -> Unit = {},
    ): Boolean {
        lastValidationFailure = null
        fun reject(reason: String): Boolean {
            lastValidationFailure = reason
            return false
        }
        if (closed) return reject("closed")
        for (position in frames.indices) {
            val item = frames[position]
            guard()
            if (!refresh(item.node)) return reject("$position:refresh")
            if (signature(item.node) != item.signature) return reject("$position:node_changed")
            val actualChildren = count(item.node)
            if (actualChildren < item.index) {
                return reject("$position:child_count:${item.children}:$actualChildren")
            }
            // The prefix is recomputed from the same start value a new frame gets, over the first
            // index children.
            var prefix = ByteArray(32)
            repeat(item.index) {
                guard()
                val actual = child(item.node, it)
                try {
                    prefix = extend(prefix, it, actual?.let(signature))
                } finally {
                    // Each refetched child is released even if signing it throws.
                    actual?.let(release)
                }
            }
            if (!prefix.contentEquals(item.prefix)) return reject("$position:child_prefix_changed")
            item.children = actualChildren
            // The root has no parent to compare against.
            val parent = frames.getOrNull(position - 1) ?: continue
            if (parent.index < 1) return reject("$position:parent_index")
            // index was incremented before this frame was pushed, so index-1 is the child that
            // produced it.
            val actual = child(parent.node, parent.index - 1) ?: return reject("$position:missing_child")
            try {
                if (!same(actual, item.node)) return reject("$position:parent_child")
            } finally {
                release(actual)
            }
        }
        return true
    }

    /**
     * Pops only frames that were visited and have fetched all their children, stopping at the
     * first frame with work left.
     */
    private fun settle() {
        while (frames.isNotEmpty()) {
            val item = frames.last()
            if (!item.entered || item.index < item.children) break
            frames.removeAt(frames.lastIndex)
            release(item.node)
        }
    }

    /**
     * Returns a Page with next set to true when it stops for the limit or a pause, and with next
     * set to false once the stack empties.
     */
    fun next(
        limit: Int,
        guard: () -> Unit,
        missing: () -> Unit,
        visit: (N, C, Int) -> Visit<C>,
    ): Page {
        require(limit > 0)
        check(!closed)
        var visited = 0
        while (true) {
            guard()
            settle()
            if (frames.isEmpty()) return Page(visited, false, null)
            val item = frames.last()
            if (!item.entered) {
                if (visited >= limit) return Page(visited, true, "visit_limit")
                val decision = visit(item.node, item.context, item.depth)
                // A pause leaves the frame unentered and uncounted, so the next call offers the
                // same node again.
                decision.pause?.let { return Page(visited, true, it) }
                visited++
                item.entered = true
                item.childContext = decision.children
                // A null children context skips the subtree by marking all children as already
                // fetched.
                if (decision.children == null) item.index = item.children
                continue
            }
            if (visited >= limit) return Page(visited, true, "visit_limit")
            val position = item.index++
            val actual = child(item.node, position)
            try {
                item.prefix = extend(item.prefix, position, actual?.let(signature))
            } catch (e: Exception) {
                // The child is not stacked yet, so it is released here if signing it throws.
                actual?.let(release)
                throw e
            }
            // An absent child still counts toward visited and the limit, but no frame is pushed
            // for it.
            if (actual == null) {
                missing()
                visited++
                continue
            }
            // From here the pushed frame owns the child, and settle or close releases it.
            try {
                frames +=
                    Frame(
                        actual,
                        item.childContext!!,
                        item.depth + 1,
                        count(actual),
                        signature(actual),
                    )
            } catch (e: Exception) {
                release(actual)
                throw e
            }
        }
    }

    /**
     * Counts the stack frames, each holding one node that has not been released.
     */
    val retainedNodes: Int get() = frames.size

    /**
     * Repeat calls do nothing, so no node is released twice.
     */
    override fun close() {
        if (closed) return
        closed = true
        frames.forEach { release(it.node) }
        frames.clear()
    }

    /**
     * pause, when set, becomes the Page reason and takes precedence over children.
     */
    data class Visit<C>(val children: C?, val pause: String? = null)

    data class Page(val visited: Int, val next: Boolean, val reason: String?)
}
