/*
 * Receives a whole list of results in a single call.
 */
package listeners

interface ListListener {
    fun onResults(results: List<*>)
}
