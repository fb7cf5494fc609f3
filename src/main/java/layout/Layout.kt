package layout

import collection.NodeVector
import modifier.ModifierNode
import java.util.TreeSet

class LayoutInfo {
    var layoutState = 0
    var layoutPending = false
    var measurePending = false
}

class NodeChain {
    var head = ModifierNode()
}

/** A layout node at [depth] with its modifier chain and children. */
class TreeNode(val depth: Int) {
    var attached = false
    var placed = false
    var isDeactivated = false
    var positionDispatchPending = false
    val layoutInfo = LayoutInfo()
    val nodeChain = NodeChain()
    val children = NodeVector(arrayOfNulls<TreeNode>(16))

    fun isAttached() = attached

    fun isPlaced() = placed

    fun childNodes() = children
}

class DelegatingNode(kindSet: Int) : ModifierNode(kindSet) {
    var delegateHead: ModifierNode? = null
}

interface PositionedNode {
    fun onPositioned(coordinates: Any)
}

class SortedNodeSet(comparator: Comparator<TreeNode>) : TreeSet<TreeNode>(comparator)

/** Orders nodes by depth, then by identity, so that two nodes of one depth both stay. */
class NodeComparator(val kind: Int) : Comparator<TreeNode> {
    override fun compare(a: TreeNode, b: TreeNode) = compareValuesBy(a, b, TreeNode::depth, System::identityHashCode)
}

class LazyNodeInitializer : () -> HashMap<TreeNode, Int> {
    override fun invoke() = HashMap<TreeNode, Int>()

    companion object {
        @JvmField
        val INSTANCE = LazyNodeInitializer()
    }
}

object NodeUtils {
    fun requireCoordinator(node: ModifierNode, kind: Int): Any =
        checkNotNull(node.coordinator) { "No coordinator for kind $kind on $node" }

    /** Removes and returns the last node of [stack], or null when there is none. */
    fun popNext(stack: NodeVector?): ModifierNode? {
        if (stack == null || stack.size == 0) return null
        val last = stack.content[--stack.size]
        stack.content[stack.size] = null
        return last as ModifierNode
    }
}
