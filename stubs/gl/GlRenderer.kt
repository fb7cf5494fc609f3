// Stand-in for the OpenGL renderer, which is not rebuilt: it records its GL thread, input size and
// output surfaces, and counts the frames it is asked to render to each surface; it draws nothing.
package gl

import android.util.Size
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

class GlRenderer {
    val initialized = AtomicBoolean(false)
    var glThread: Thread? = null
    val textureId = 1
    val primaryTextureId = 2
    val secondaryTextureId = 3
    var inputSize: Size? = null
    val outputSurfaces = LinkedHashSet<Surface>()
    val frames = HashMap<Surface, Int>()

    fun init() {
        glThread = Thread.currentThread()
        initialized.set(true)
    }

    fun registerOutputSurface(surface: Surface) {
        outputSurfaces.add(surface)
    }

    fun unregisterOutputSurface(surface: Surface) {
        outputSurfaces.remove(surface)
    }

    fun render(surface: Surface) {
        frames.merge(surface, 1, Int::plus)
    }
}
