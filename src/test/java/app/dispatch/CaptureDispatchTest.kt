/*
 * Checks how DispatchRunnable routes capture results, by opcode, to a SaveCallbacks set held by a
 * CaptureTracker. Each case builds a DispatchRunnable over a CaptureHandle for the shared tracker
 * and runs it on the test thread. It then idles the Robolectric main looper, so the callback
 * posted through the main-thread executor lands in events. The tests expect opcodes 4 to 6 to need
 * a prior capture state and to complete the tracker, opcode 7 to skip that, and an aborted tracker
 * to drop results. Calls made off the main thread or without callbacks are expected to throw
 * IllegalStateException.
 */
package app.dispatch

import android.graphics.Bitmap
import android.os.Looper
import callbacks.SaveCallbacks
import capture.CaptureHandle
import capture.CaptureQueue
import capture.CaptureTarget
import capture.CaptureTracker
import common.ValuePair
import mainthread.MainExecutors
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CaptureDispatchTest {
    /**
     * Records each callback argument in arrival order, so a test can compare one list against the
     * whole expected sequence.
     */
    private val events = ArrayList<Any>()
    private val callbacks = object : SaveCallbacks {
        override fun onSaved(path: String) { events += path }
        override fun onError(error: CaptureError) { events += error }
        override fun onCaptured(image: CapturedImage) { events += image }
        override fun onPostview(bitmap: Bitmap) { events += bitmap }
    }
    private val file = File("shots/1.jpg")
    /**
     * Callbacks reach this tracker's target through the main-thread executor, which is why
     * dispatch idles the main looper; a save reports this file's absolute path.
     */
    private val tracker = CaptureTracker(CaptureTarget(MainExecutors.mainThreadExecutor(), ValuePair(callbacks, file)))
    private val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * Setting captureState is what the tests treat as the capture having happened before the final
     * result. Passing captured = false leaves it unset, which checkedMistakes uses to provoke the
     * ordering error.
     */
    private fun dispatch(opcode: Int, value: Any, captured: Boolean = true) {
        if (captured) tracker.captureState.set(null)
        DispatchRunnable(opcode, CaptureHandle(tracker), value).run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun errorReachesOnError() {
        val error = CaptureError("failed")
        dispatch(4, error)
        assertTrue(tracker.completed)
        assertEquals(listOf(error), events)
    }

    @Test
    fun imageReachesOnCapturedUnlessAborted() {
        val image = CapturedImage(bitmap)
        dispatch(5, image)
        assertEquals(listOf(image), events)
        // Once aborted, an image must not reach onCaptured and its bitmap is expected to be
        // recycled, so events keeps only the first image.
        tracker.aborted = true
        val dropped = CapturedImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        dispatch(5, dropped)
        assertTrue(dropped.bitmap.isRecycled)
        assertEquals(listOf(image), events)
    }

    @Test
    fun savedGivesTheFilePath() {
        dispatch(6, SaveResult())
        assertEquals(listOf(file.absolutePath), events)
    }

    @Test
    fun postviewSkipsTheCaptureFuture() {
        // Postview runs without captureState set and must leave completed false, unlike the
        // final-result opcodes.
        dispatch(7, bitmap, captured = false)
        assertEquals(listOf(bitmap), events)
        assertFalse(tracker.completed)
    }

    @Test
    fun queueDropsTheTracker() {
        val other = CaptureTracker(tracker.target)
        val queue = CaptureQueue().apply { pending += tracker; pending += other }
        // Opcode 8 targets the queue itself and removes only the given tracker, leaving the other
        // one pending.
        DispatchRunnable(8, queue, tracker).run()
        assertEquals(listOf(other), queue.pending)
    }

    @Test
    fun checkedMistakes() {
        for ((opcode, value) in listOf(4 to CaptureError("e"), 5 to CapturedImage(bitmap), 6 to SaveResult())) {
            // Without captureState, each of opcodes 4 to 6 throws the ordering message and leaves
            // the tracker incomplete.
            val e = assertThrows(IllegalStateException::class.java) { dispatch(opcode, value, captured = false) }
            assertEquals("onImageCaptured() must be called before onFinalResult()", e.message)
            assertFalse(tracker.completed)
        }
        val offMain = Executors.newSingleThreadExecutor()
        for ((opcode, value) in listOf(4 to CaptureError("e"), 5 to CapturedImage(bitmap), 6 to SaveResult(), 7 to bitmap)) {
            // On a plain executor thread every opcode, postview included, fails; Future.get wraps
            // the IllegalStateException in an ExecutionException, hence the check on cause.
            val run = offMain.submit { DispatchRunnable(opcode, CaptureHandle(tracker), value).run() }
            assertTrue(runCatching { run.get() }.exceptionOrNull()?.cause is IllegalStateException)
        }
        tracker.aborted = true
        // With aborted set, error, save and postview reach no callback at all.
        for ((opcode, value) in listOf(4 to CaptureError("e"), 6 to SaveResult(), 7 to bitmap)) dispatch(opcode, value)
        assertTrue(events.isEmpty())
        val noCallbacks = CaptureTarget(MainExecutors.mainThreadExecutor(), null)
        // A target whose callback pair is null is rejected when opcode 10 runs.
        val e = assertThrows(IllegalStateException::class.java) { DispatchRunnable(10, noCallbacks, CaptureError("e")).run() }
        assertEquals("One and only one callback is allowed.", e.message)
    }
}
