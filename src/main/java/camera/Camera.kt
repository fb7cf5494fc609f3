/*
 * Camera-side aliases for the surface request types, plus a camera error with a code.
 */
package camera

typealias PendingSurface = app.dispatch.SurfaceRequest

typealias SurfaceRequestHandler = app.dispatch.SurfaceProvider

class CameraError(val code: Int, val cause: Throwable?)
