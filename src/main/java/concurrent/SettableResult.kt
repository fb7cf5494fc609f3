package concurrent

class Cancellation

/** A result that is set once; [cancel] leaves a [Cancellation] when nothing is set yet. */
class SettableResult {
    @Volatile
    var value: Any? = null

    @Synchronized
    fun cancel(mayInterrupt: Boolean): Boolean {
        if (value != null) return false
        value = Cancellation()
        return true
    }
}
