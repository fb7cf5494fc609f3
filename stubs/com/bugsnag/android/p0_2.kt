// Stand-in for the Bugsnag client's logger, known only by its shrunk name: f logs a warning.
package com.bugsnag.android

import android.util.Log

open class p0_2 {
    open fun f(message: String) {
        Log.w("Bugsnag", message)
    }
}
