/*
 * A settable future: Completer completes its own CompletableFuture with either a value or an
 * exception.
 */
package futures

import java.util.concurrent.CompletableFuture

class CompleterFuture : CompletableFuture<Any?>()

/** The producing side of [future]. */
class Completer {
    val future = CompleterFuture()

    fun set(value: Any?) = future.complete(value)

    fun setException(t: Throwable) = future.completeExceptionally(t)
}
