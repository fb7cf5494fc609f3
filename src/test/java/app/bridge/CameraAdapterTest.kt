/*
 * Robolectric tests for MultiAdapter's camera roles. As a configuration callback it moves state 9
 * to 10 only when the published state is 2. On failure it posts the close listeners of closed
 * surfaces, ignores cancellation, and otherwise records error code 4 and resets the session. As a
 * request wrapper it tags callbacks and sends requests on the compat handler.
 */
package app.bridge

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import camera2.CameraController
import camera2.CaptureCallbackAdapter
import camera2.CaptureSessionHandle
import camera2compat.CompatHandlerHolder
import cameraconfig.SurfaceClosedException
import cameraconfig.SurfaceSessionConfig
import common.CaptureTag
import core.DeferrableSurface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class CameraAdapterTest {
    private val camera = CameraController()
    private val session = camera.captureSession
    /**
     * Bound to the controller and to the session handle that is current at construction.
     */
    private val adapter = MultiAdapter(4, camera, session)

    @Test
    fun configuredMovesStateNineToTen() {
        camera.setInternalState(9)
        // A published state of 1 leaves state 9 unchanged.
        camera.stateInfo.value = 1
        adapter.onResult(null)
        assertEquals(9, camera.internalState)
        camera.stateInfo.value = 2
        adapter.onResult(null)
        assertEquals(10, camera.internalState)
        // From state 3 nothing moves, even with a published state of 2.
        camera.setInternalState(3)
        adapter.onResult(null)
        assertEquals(3, camera.internalState)
    }

    @Test
    fun failures() {
        val closed = DeferrableSurface()
        val quiet = DeferrableSurface()
        val told = ArrayList<Any?>()
        // This config's listener records whatever it is given; the other config has a null
        // listener.
        val config = SurfaceSessionConfig(listOf(closed)) { told += it }
        camera.configRegistry.configs += listOf(SurfaceSessionConfig(listOf(quiet), null), config)
        camera.setInternalState(9)
        adapter.onError(SurfaceClosedException("closed", closed))
        // The listener is posted to the main looper rather than run inline, and it receives its
        // own config.
        assertTrue(told.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(config), told)
        // A closed surface whose config has no listener posts nothing.
        adapter.onError(SurfaceClosedException("closed", quiet))
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        // Cancellation changes nothing: state, error and session handle all stay as they were.
        adapter.onError(CancellationException())
        assertEquals(9, camera.internalState)
        assertNull(camera.error)
        assertSame(session, camera.captureSession)

        val failure = RuntimeException("broken")
        // Any other failure keeps state 9, records code 4 with this failure as the cause, replaces
        // the session, and logs the failure under Camera2CameraImpl.
        adapter.onError(failure)
        assertEquals(listOf(9, 4), listOf(camera.internalState, camera.error!!.code))
        assertSame(failure, camera.error!!.cause)
        assertTrue(session !== camera.captureSession)
        assertSame(failure, ShadowLog.getLogsForTag("Camera2CameraImpl").last().throwable)
        val current = camera.captureSession
        camera.setInternalState(3)
        // An adapter holding a handle that is no longer current, with the camera in state 3,
        // leaves both state and session alone.
        MultiAdapter(4, camera, CaptureSessionHandle()).onError(failure)
        assertEquals(3, camera.internalState)
        assertSame(current, camera.captureSession)

        // With no controller and no session, the error is treated as impossible and throws.
        val e = assertThrows(IllegalStateException::class.java) { MultiAdapter(0, null, null).onError(failure) }
        assertEquals("Future should never fail. Did it get completed by GC?", e.message)
    }

    @Test
    fun captureRequestsReachTheSession() {
        val session = mock(CameraCaptureSession::class.java)
        val handler = Handler(Looper.getMainLooper())
        val request = mock(CaptureRequest::class.java)
        val callback = mock(CameraCaptureSession.CaptureCallback::class.java)
        val tag = CaptureTag()
        // Distinct ids show that the adapter returns the session's own results.
        `when`(session.captureBurst(any(), any(), any())).thenReturn(7)
        `when`(session.setRepeatingRequest(any(), any(), any())).thenReturn(8)
        val requests = MultiAdapter(session, CompatHandlerHolder(handler))
        assertEquals(7, requests.captureBurst(arrayListOf(request), tag, callback))
        assertEquals(8, requests.setRepeatingRequest(request, tag, callback))
        val adapters = ArgumentCaptor.forClass(CameraCaptureSession.CaptureCallback::class.java)
        // Requests and the holder's handler pass through unchanged; only the callback is replaced
        // by a wrapper.
        verify(session).captureBurst(eq(listOf(request)), adapters.capture(), eq(handler))
        verify(session).setRepeatingRequest(eq(request), adapters.capture(), eq(handler))
        // Each wrapper carries the tag and forwards to the original callback, which is why there
        // are two calls in all.
        for (captured in adapters.allValues) {
            assertSame(tag, (captured as CaptureCallbackAdapter).tag)
            captured.onCaptureSequenceAborted(session, 5)
        }
        verify(callback, times(2)).onCaptureSequenceAborted(session, 5)
    }
}
