package collection

/** A vector over [content] whose first [size] slots hold the items; it grows when full. */
@Suppress("UNCHECKED_CAST")
class NodeVector(content: Array<out Any?>) {
    var content = content as Array<Any?>
        private set
    var size = 0

    fun add(item: Any?) {
        if (size == content.size) content = content.copyOf(maxOf(16, size * 2))
        content[size++] = item
    }
}
