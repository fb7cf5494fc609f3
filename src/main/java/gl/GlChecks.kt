/*
 * Precondition checks for GL code: that an initialized flag has the expected value, and that the
 * caller is on the GL thread. A failed check throws IllegalStateException.
 */
package gl

import java.util.concurrent.atomic.AtomicBoolean

object GlChecks {
    fun checkInitialized(flag: AtomicBoolean, expected: Boolean) =
        check(flag.get() == expected) { "Renderer initialized: ${flag.get()}, expected: $expected" }

    fun checkThread(thread: Thread) = check(Thread.currentThread() === thread) { "Not on the GL thread" }
}
