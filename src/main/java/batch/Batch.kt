/*
 * A mutable list of items that a BatchFilter prunes in place.
 */
package batch

class Batch(val items: MutableList<Any?>)

interface BatchFilter {
    fun filter(batch: Batch)
    fun isSameKey(first: Any?, second: Any?): Boolean
}
