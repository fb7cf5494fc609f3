/*
 * A session config lists its surfaces and an optional close listener; the exception names the
 * surface that was closed.
 */
package cameraconfig

import core.DeferrableSurface
import support.Consumer

class SurfaceClosedException(message: String, val surface: DeferrableSurface) : Exception(message)

class SurfaceSessionConfig(private val surfaces: List<DeferrableSurface>, val closeListener: Consumer?) {
    fun surfaces() = surfaces
}
