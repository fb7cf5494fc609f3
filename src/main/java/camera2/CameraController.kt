/*
 * Keeps a Camera2 camera's bookkeeping and relays its capture events. CameraController holds an
 * integer internal state, the last CameraError, a LiveData for published state, a registry of
 * session configs and a replaceable session handle. setState writes state and error together and
 * can log the change, while resetSession swaps in a new handle. CaptureCallbackAdapter passes
 * every capture event unchanged to an inner callback and carries a tag naming the requests it was
 * built for.
 */
package camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import android.view.Surface
import androidx.lifecycle.MutableLiveData
import camera.CameraError
import cameraconfig.SurfaceSessionConfig
import common.CaptureTag

/**
 * Empty; it matters only by identity, as the marker of the current session.
 */
class CaptureSessionHandle

class SessionConfigRegistry {
    val configs = ArrayList<SurfaceSessionConfig>()

    /**
     * Returns the backing list itself, so configs added later show up in it.
     */
    fun activeConfigs(): List<SurfaceSessionConfig> = configs
}

/** A camera's internal state, its published state, its session configs and current session. */
class CameraController {
    /**
     * Raw state number; setInternalState changes only this, leaving error untouched and logging
     * nothing.
     */
    private var state = 0
    val internalState: Int
        get() = state
    var error: CameraError? = null
        private set
    val stateInfo = MutableLiveData<Any?>()
    val configRegistry = SessionConfigRegistry()
    var captureSession = CaptureSessionHandle()

    fun setInternalState(state: Int) {
        this.state = state
    }

    /**
     * notify only decides whether the change is logged; state and error are written either way, so
     * passing a null error clears the previous one.
     */
    fun setState(state: Int, error: CameraError?, notify: Boolean) {
        // Logged before the assignment so the message shows old and new state, e.g. 9 --> 10.
        if (notify) debugLog("Transitioning camera internal state: ${this.state} --> $state", null)
        this.state = state
        this.error = error
    }

    fun debugLog(message: String, t: Throwable?) {
        Log.d("Camera2CameraImpl", message, t)
    }

    /**
     * Each call makes a new instance, so a holder comparing by reference sees that the session was
     * replaced.
     */
    fun resetSession() {
        captureSession = CaptureSessionHandle()
    }
}

/** Forwards every capture event to [callback]; [tag] marks the requests it was made for. */
class CaptureCallbackAdapter(val tag: CaptureTag, private val callback: CameraCaptureSession.CaptureCallback) :
    CameraCaptureSession.CaptureCallback() {
    /**
     * Every override forwards its arguments as they are; the adapter adds only the tag.
     */
    override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) =
        callback.onCaptureStarted(session, request, timestamp, frameNumber)

    override fun onReadoutStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) =
        callback.onReadoutStarted(session, request, timestamp, frameNumber)

    override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) =
        callback.onCaptureProgressed(session, request, partialResult)

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
        callback.onCaptureCompleted(session, request, result)

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
        callback.onCaptureFailed(session, request, failure)

    override fun onCaptureSequenceCompleted(session: CameraCaptureSession, sequenceId: Int, frameNumber: Long) =
        callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber)

    override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) =
        callback.onCaptureSequenceAborted(session, sequenceId)

    override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) =
        callback.onCaptureBufferLost(session, request, target, frameNumber)
}
