/*
 * Executor that posts each command to the main looper's queue instead of running it inline.
 */
package mainthread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object MainExecutors {
    fun mainThreadExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
}
