/*
 * Callbacks for a capture's outcome: a saved path, an error, a captured image or a postview
 * bitmap.
 */
package callbacks

import android.graphics.Bitmap
import app.dispatch.CaptureError
import app.dispatch.CapturedImage

interface SaveCallbacks {
    fun onSaved(path: String)
    fun onError(error: CaptureError)
    fun onCaptured(image: CapturedImage)
    fun onPostview(bitmap: Bitmap)
}
