/*
 * Maps an item to the key that batch filtering groups it by.
 */
package keys

fun interface KeySelector {
    fun keyOf(item: Any?): Any?
}
