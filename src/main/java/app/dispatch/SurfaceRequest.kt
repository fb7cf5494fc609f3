package app.dispatch

import android.graphics.Bitmap
import android.util.Size
import android.view.Surface
import processing.SurfaceOutput
import support.Consumer
import java.util.concurrent.Executor

interface Releasable {
    fun release()
}

class StateUpdate

class SaveResult

interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
}

class CaptureError(message: String) : Exception(message)

/** A captured image handed to the app; [close] recycles its bitmap. */
class CapturedImage(val bitmap: Bitmap) {
    fun close() = bitmap.recycle()
}

class SurfaceOutputEvent(val output: SurfaceOutput)

/**
 * A consumer's request for a surface of [resolution]. The producer answers with [provideSurface];
 * [release] is the consumer's "done with the surface", which reaches the release listener.
 */
class SurfaceRequest(val resolution: Size, val primary: Boolean = true) : Releasable {
    var surface: Surface? = null
        private set
    private var listener: Pair<Executor, Consumer>? = null
    private var releaseListener: Pair<Executor, Consumer>? = null

    fun setListener(executor: Executor, listener: Consumer) {
        this.listener = executor to listener
    }

    fun provideSurface(surface: Surface, executor: Executor, releaseListener: Consumer) {
        this.surface = surface
        this.releaseListener = executor to releaseListener
        listener?.let { (executor, listener) -> executor.execute { listener.accept(this) } }
    }

    override fun release() {
        releaseListener?.let { (executor, listener) -> executor.execute { listener.accept(this) } }
    }
}
