/*
 * A Consumer that releases the Surface it holds whenever it is invoked, whatever value it
 * receives.
 */
package preview

import android.view.Surface
import app.dispatch.SurfaceProvider
import support.Consumer

class SurfaceReleaseCallback(val provider: SurfaceProvider, val surface: Surface) : Consumer {
    override fun accept(value: Any?) = surface.release()
}
