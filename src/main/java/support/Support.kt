/*
 * Basic helpers: a single-method Consumer, a state check that takes its message before its
 * condition, and a thrower for unexpected values.
 */
package support

fun interface Consumer {
    fun accept(value: Any?)
}

object Preconditions {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

object Failures {
    fun unexpected(value: Any?): Nothing = throw IllegalStateException("Unexpected value: $value")
}
