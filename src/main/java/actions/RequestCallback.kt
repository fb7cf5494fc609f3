package actions

import app.dispatch.SurfaceRequest
import processing.SurfaceProcessor
import support.Consumer

/** Gives the request's resolution to the renderer as its input size. */
class RequestCallback(val kind: Int, val processor: SurfaceProcessor, val request: SurfaceRequest) : Consumer {
    override fun accept(value: Any?) {
        processor.renderer.inputSize = request.resolution
    }
}
