/*
 * Small shared types: an untyped pair, marker ids, a launcher that stops work, and a helper that
 * throws IllegalStateException.
 */
package common

import work.WorkToken

class ValuePair(val first: Any?, val second: Any?)

class TaskId

class CaptureTag

fun interface TaskLauncher {
    fun stop(token: WorkToken, reason: Int)
}

object Errors {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
