package texture

import app.dispatch.SurfaceRequest
import io.flutter.view.TextureRegistry

/** Releases the request when the producer cleans up its surface. */
class SurfaceCallbackAdapter(val request: SurfaceRequest, val kind: Int) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceCleanup() = request.release()
}
