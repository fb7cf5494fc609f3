package handlers

import processing.SurfaceOutput
import processing.SurfaceProcessor
import support.Consumer

/** On the output's close event, forgets the output and unregisters its surface. */
class OutputCallback(val kind: Int, val processor: SurfaceProcessor, val output: SurfaceOutput) : Consumer {
    override fun accept(value: Any?) {
        processor.outputSurfaces.remove(output)?.let { processor.renderer.unregisterOutputSurface(it) }
    }
}
