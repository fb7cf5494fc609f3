// Stand-in for Flutter's io.flutter.view.TextureRegistry (the engine is not served): the surface
// producer that the bridge sizes and takes a surface from, and a small producer over one
// SurfaceTexture in place of the engine's.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    interface SurfaceProducer {
        val surface: Surface

        fun setCallback(callback: Callback?)

        fun setSize(width: Int, height: Int)

        interface Callback {
            fun onSurfaceCleanup()
        }
    }
}

/** The engine's part: a producer over one texture whose [release] tells the callback to clean up. */
class SurfaceTextureProducer(textureId: Int) : TextureRegistry.SurfaceProducer {
    private val texture = SurfaceTexture(textureId)
    private var callback: TextureRegistry.SurfaceProducer.Callback? = null
    override val surface = Surface(texture)
    var width = 0
        private set
    var height = 0
        private set

    override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback?) {
        this.callback = callback
    }

    override fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        texture.setDefaultBufferSize(width, height)
    }

    fun release() {
        callback?.onSurfaceCleanup()
        texture.release()
    }
}
