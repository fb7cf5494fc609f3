package processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.dispatch.SurfaceRequest
import gl.GlRenderer
import support.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

class PendingTask

/** A consumer's output surface; [getSurface] keeps the callback for its close event. */
class SurfaceOutput(private val surface: Surface) {
    val listener = AtomicReference<Consumer?>()

    fun getSurface(executor: Executor, callback: Consumer): Surface {
        listener.set(callback)
        return surface
    }
}

/**
 * Runs [renderer] on a GL thread of its own: [executor] posts there, and each frame of an input
 * texture is rendered to every output surface.
 */
open class SurfaceProcessor(val renderer: GlRenderer) : SurfaceTexture.OnFrameAvailableListener {
    private val glThread = HandlerThread("GL Thread").apply { start() }
    val handler = Handler(glThread.looper)
    val executor = Executor { handler.post(it) }
    val pendingTasks = ArrayList<PendingTask>()
    val outputSurfaces = LinkedHashMap<SurfaceOutput, Surface>()
    var inputCount = 0

    init {
        executor.execute { renderer.init() }
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        surfaceTexture.updateTexImage()
        for (surface in outputSurfaces.values) renderer.render(surface)
    }
}

/** Ends an input once its consumer is done: drops the frame listener and releases both ends. */
open class SurfaceReleaseListener(
    val processor: SurfaceProcessor,
    val request: SurfaceRequest?,
    val texture: SurfaceTexture,
    val surface: Surface,
) : Consumer {
    override fun accept(value: Any?) {
        texture.setOnFrameAvailableListener(null)
        texture.release()
        surface.release()
        processor.inputCount--
    }
}
