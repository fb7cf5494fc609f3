/*
 * Plain JUnit tests for MultiAdapter's layout roles: a depth-sorted set of attached nodes, and
 * dispatch of onPositioned through a node tree with parents before children. Dispatch skips
 * unplaced nodes and a node in layout state 3.
 */
package app.bridge

import layout.DelegatingNode
import layout.PositionedNode
import layout.TreeNode
import modifier.ModifierNode
import org.junit.Assert.*
import org.junit.Test

class LayoutTest {
    private val positioned = ArrayList<Any>()

    /**
     * Labels itself through coordinator; the expected lists show that dispatch passes this value
     * to onPositioned.
     */
    private inner class Positioned(coordinates: String) : ModifierNode(0x100), PositionedNode {
        init { coordinator = coordinates }
        override fun onPositioned(coordinates: Any) { positioned += coordinates }
    }

    /**
     * Builds an attached, placed node in layout state 5 with dispatch pending, whose modifier
     * chain is linked head first.
     */
    private fun node(depth: Int, vararg chain: ModifierNode, state: Int = 5, placed: Boolean = true) =
        TreeNode(depth).apply {
            attached = true
            this.placed = placed
            layoutInfo.layoutState = state
            positionDispatchPending = true
            // Links each modifier to the next, e.g. A, B, C gives A.child = B and B.child = C.
            chain.reduceOrNull { a, b -> b.also { a.child = it } }
            chain.firstOrNull()?.let { nodeChain.head = it }
        }

    private fun delegating(vararg delegates: ModifierNode) = DelegatingNode(0x100).apply {
        delegates.reduce { a, b -> b.also { a.child = it } }
        delegateHead = delegates.first()
    }

    @Test
    fun depthSortedSet() {
        val set = MultiAdapter(2)
        val nodes = listOf(node(3), node(1), node(2))
        nodes.forEach(set::addNode)
        // Added at depths 3, 1, 2, the nodes are listed in the order 1, 2, 3.
        assertEquals(listOf(nodes[1], nodes[2], nodes[0]).toString(), set.toString())
        assertTrue(set.removeNode(nodes[2]))
        // Removing a node that is not in the set returns false rather than throwing.
        assertFalse(set.removeNode(nodes[2]))
        val loose = TreeNode(0)
        assertEquals("DepthSortedSet.add called on an unattached node",
            assertThrows(IllegalStateException::class.java) { set.addNode(loose) }.message)
        assertEquals("DepthSortedSet.remove called on an unattached node",
            assertThrows(IllegalStateException::class.java) { set.removeNode(loose) }.message)
    }

    @Test
    fun positionedNodesOfTheTreeAreTold() {
        val leaf = node(2, Positioned("leaf"))
        val root = node(0, Positioned("root"), ModifierNode(), Positioned("root tail"))
        val first = node(1, ModifierNode())
        val second = node(1, Positioned("second"))
        root.children.add(first)
        root.children.add(second)
        second.children.add(leaf)
        MultiAdapter.dispatchOnPositioned(root)
        // Depth-first order: root's positioned modifiers in chain order with the plain modifier
        // skipped, then second, then its leaf.
        assertEquals(listOf("root", "root tail", "second", "leaf"), positioned)
        assertTrue(listOf(root, first, second, leaf).none { it.positionDispatchPending })
    }

    @Test
    fun delegatesAndSkippedNodes() {
        val root = node(0, delegating(ModifierNode(), Positioned("one")), delegating(Positioned("a"), Positioned("b")))
        val unplaced = node(1, Positioned("unplaced"), placed = false)
        val measuring = node(1, Positioned("measuring"), state = 3)
        unplaced.children.add(node(2, Positioned("child")))
        root.children.add(unplaced)
        root.children.add(measuring)
        MultiAdapter.dispatchOnPositioned(root)
        // The test expects three things. A delegating node's chain comes out last-first, so a then
        // b gives b, a. The unplaced node is skipped, yet its child is told. The state 3 node is
        // skipped, but its pending flag is still cleared.
        assertEquals(listOf("one", "b", "a", "child"), positioned)
        assertFalse(measuring.positionDispatchPending)
    }
}
