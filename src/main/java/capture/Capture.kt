package capture

import android.graphics.Bitmap
import app.dispatch.CapturedImage
import callbacks.SaveCallbacks
import common.ValuePair
import futures.Completer
import java.util.concurrent.Executor

/** Where results go: [callbacks] pairs the SaveCallbacks with the File saved to. */
class CaptureTarget(val callbackExecutor: Executor, val callbacks: ValuePair?)

class CaptureTracker(val target: CaptureTarget) {
    var aborted = false
    var completed = false
        private set
    val captureState = Completer()

    fun markCompleted() {
        completed = true
    }
}

class CaptureHandle(val tracker: CaptureTracker)

class CaptureQueue {
    val pending = ArrayList<CaptureTracker>()
}

/** Kind 0 gives a CapturedImage to onCaptured, kind 1 a Bitmap to onPostview. */
class CaptureResultTask(val target: CaptureTarget, val value: Any, val kind: Int) : Runnable {
    override fun run() {
        val callbacks = target.callbacks!!.first as SaveCallbacks
        if (kind == 0) callbacks.onCaptured(value as CapturedImage) else callbacks.onPostview(value as Bitmap)
    }
}
