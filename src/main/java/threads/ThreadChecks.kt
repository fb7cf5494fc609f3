/*
 * Throws IllegalStateException unless it is called on the main looper's thread.
 */
package threads

import android.os.Looper

object ThreadChecks {
    fun checkThread() = check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
}
