/*
 * Generic callback for either one result or a failure.
 */
package future

interface ResultCallback<T> {
    fun onResult(value: T)
    fun onError(t: Throwable)
}
