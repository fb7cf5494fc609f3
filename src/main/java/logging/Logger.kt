/*
 * Thin wrappers over android.util.Log for warnings and errors, with Logs as an alias.
 */
package logging

import android.util.Log

typealias Logs = Logger

object Logger {
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}
