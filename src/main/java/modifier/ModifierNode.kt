package modifier

/** A node of a modifier chain; [aggregateKindSet] covers this node and all that follow it. */
open class ModifierNode(var kindSet: Int = 0) {
    var child: ModifierNode? = null
    var coordinator: Any? = null
    val aggregateKindSet: Int
        get() = kindSet or (child?.aggregateKindSet ?: 0)
}
