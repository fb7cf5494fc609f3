/*
 * Adds a second input to SurfaceProcessor. Each frame callback first latches the newest image of
 * primaryTexture when one is set. The base class then updates the signalling texture and renders
 * to every output.
 */
package dual

import android.graphics.SurfaceTexture
import android.view.Surface
import gl.GlRenderer
import processing.SurfaceProcessor
import processing.SurfaceReleaseListener

/** A processor of two inputs: each frame also updates the primary texture. */
class DualSurfaceProcessor(renderer: GlRenderer) : SurfaceProcessor(renderer) {
    var primaryTexture: SurfaceTexture? = null
    var secondaryTexture: SurfaceTexture? = null

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        primaryTexture?.updateTexImage()
        super.onFrameAvailable(surfaceTexture)
    }
}

class DualSurfaceReleaseListener(processor: DualSurfaceProcessor, texture: SurfaceTexture, surface: Surface) :
    SurfaceReleaseListener(processor, null, texture, surface)
