/*
 * Checks the surface-related opcodes of DispatchRunnable. They serve a SurfaceRequest from a
 * Flutter texture producer, release surfaces and textures, and run the DeferrableSurface
 * termination watch. They also wire input requests and output surfaces into SurfaceProcessor and
 * DualSurfaceProcessor around a GlRenderer that counts frames. Processor tasks go through
 * processor.executor and run only when its handler's looper is idled, so onGl queues the tasks and
 * then drains them. frame signals a new frame on a surface's texture and idles the same looper, so
 * the frame listener renders to each registered output.
 */
package app.dispatch

import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import app.bridge.MultiAdapter
import core.DeferrableSurface
import dual.DualSurfaceProcessor
import gl.GlRenderer
import io.flutter.view.SurfaceTextureProducer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import processing.PendingTask
import processing.SurfaceOutput
import processing.SurfaceProcessor
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SurfaceDispatchTest {
    private val renderer = GlRenderer()
    private val processor = SurfaceProcessor(renderer)
    /**
     * output wraps this surface, and the tests compare both the renderer's and the processor's
     * maps against it.
     */
    private val outputSurface = Surface(SurfaceTexture(9))
    private val output = SurfaceOutput(outputSurface)

    /**
     * Tasks are queued in the order given, so an output passed before an input is already
     * registered when frames arrive.
     */
    private fun onGl(processor: SurfaceProcessor, vararg tasks: Pair<Int, Any>) {
        for ((opcode, argument) in tasks) processor.executor.execute(DispatchRunnable(opcode, processor, argument))
        shadowOf(processor.handler.looper).idle()
    }

    private fun frame(processor: SurfaceProcessor, surface: Surface?) {
        // shadowOf(surface) exposes the SurfaceTexture the Surface was built from.
        // postEventFromNative is SurfaceTexture's hook for delivering frame-available callbacks,
        // so calling it by reflection with the texture in a WeakReference triggers the listener.
        val texture = shadowOf(surface).surfaceTexture
        ReflectionHelpers.callStaticMethod<Unit>(
            SurfaceTexture::class.java, "postEventFromNative",
            ClassParameter.from(WeakReference::class.java, WeakReference(texture)),
        )
        shadowOf(processor.handler.looper).idle()
    }

    @Test
    fun textureProducerServesTheRequest() {
        val producer = SurfaceTextureProducer(1)
        val request = SurfaceRequest(Size(1280, 720))
        // Snapshot of live threads before the request, so threads started by serving it can be
        // told apart afterwards.
        val threads = Thread.getAllStackTraces().keys
        // Opcode 3 is expected to size the producer to the request, 1280 by 720, and to give the
        // request the producer's own surface.
        DispatchRunnable(3, MultiAdapter(0, null, producer), request).run()
        assertEquals(listOf(1280, 720), listOf(producer.width, producer.height))
        assertSame(producer.surface, request.surface)
        producer.release()
        // Release may finish on another thread, so validity is polled for up to five seconds
        // instead of being asserted at once.
        val end = System.currentTimeMillis() + 5000
        while (producer.surface.isValid && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(producer.surface.isValid)
        // The request's release thread ends once idle, so threads do not pile up per request.
        val released = (Thread.getAllStackTraces().keys - threads).filter { it.name.startsWith("pool-") }
        // Each thread gets up to five seconds to exit, and any thread still alive fails the test.
        for (t in released) t.join(5000)
        assertEquals(emptyList<Thread>(), released.filter { it.isAlive })
    }

    @Test
    fun resultReleasesSurfaceAndTexture() {
        var released = false
        // Overriding release records that the texture itself was released, which a plain
        // SurfaceTexture would not show.
        val texture = object : SurfaceTexture(2) {
            override fun release() { released = true }
        }
        val surface = Surface(texture)
        // Even with a null result, onResult is expected to invalidate the surface and release the
        // texture.
        MultiAdapter(0, texture, surface).onResult(null)
        assertFalse(surface.isValid)
        assertTrue(released)
    }

    @Test
    fun terminationWatch() {
        val surface = DeferrableSurface()
        // usedCount is a static counter shared by all instances, so the check is made relative to
        // its value before close.
        val used = DeferrableSurface.usedCount.get()
        surface.close()
        // After close, opcode 12 is expected to lower usedCount by exactly one.
        DispatchRunnable(12, surface, "trace").run()
        assertEquals(used - 1, DeferrableSurface.usedCount.get())
        val failed = DeferrableSurface()
        // A cancelled termination future makes opcode 12 throw IllegalArgumentException whose
        // message carries the surface state. It also logs the passed trace under the
        // DeferrableSurface tag.
        failed.terminationFuture.cancel(true)
        val e = assertThrows(IllegalArgumentException::class.java) { DispatchRunnable(12, failed, "at a.B.c(B.kt:1)").run() }
        assertTrue(e.message!!.contains("[closed: false, use_count: 0]"))
        assertTrue(ShadowLog.getLogsForTag("DeferrableSurface").any { it.msg.endsWith("Stack Trace:\nat a.B.c(B.kt:1)") })
    }

    @Test
    fun pendingTaskIsKept() {
        val task = PendingTask()
        // Opcode 17 only appends the task to pendingTasks and is run directly, not through the
        // processor's executor.
        DispatchRunnable(17, processor, task).run()
        assertEquals(listOf(task), processor.pendingTasks)
    }

    @Test
    fun processorInputRendersFramesToOutputs() {
        val request = SurfaceRequest(Size(1920, 1080))
        // The output is queued before the input, so the input records the request size and later
        // frames render to the already registered output.
        onGl(processor, 18 to output, 19 to request)
        assertEquals(1, processor.inputCount)
        assertEquals(Size(1920, 1080), renderer.inputSize)
        // One frame on the request's texture yields exactly one render call, to the single output
        // surface.
        frame(processor, request.surface)
        assertEquals(mapOf(outputSurface to 1), renderer.frames)
        // Release of the request is handled on the processor's looper; that drops inputCount back
        // to zero and invalidates the request's surface.
        request.release()
        shadowOf(processor.handler.looper).idle()
        assertEquals(0, processor.inputCount)
        assertFalse(request.surface!!.isValid)
    }

    @Test
    fun processorInputChecksRendererAndThread() {
        val request = SurfaceRequest(Size(1920, 1080))
        // Called directly on the test thread, opcode 19 throws IllegalStateException both before
        // and after the processor's looper has been idled.
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(19, processor, request).run() }
        shadowOf(processor.handler.looper).idle()
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(19, processor, request).run() }
    }

    @Test
    fun processorOutputIsRegisteredUntilClosed() {
        onGl(processor, 18 to output)
        assertEquals(setOf(outputSurface), renderer.outputSurfaces)
        assertEquals(mapOf(output to outputSurface), processor.outputSurfaces)
        // Opcode 20 targets the output and takes its listener; it is expected to unregister the
        // surface from both the renderer and the processor.
        DispatchRunnable(20, output, output.listener).run()
        assertTrue(renderer.outputSurfaces.isEmpty())
        assertTrue(processor.outputSurfaces.isEmpty())
    }

    @Test
    fun dualProcessorKeepsBothInputs() {
        val dual = DualSurfaceProcessor(renderer)
        val primary = SurfaceRequest(Size(640, 480))
        // primary = false makes this request the secondary input, which the dual processor keeps
        // in its own texture slot.
        val secondary = SurfaceRequest(Size(640, 480), primary = false)
        onGl(dual, 24 to primary, 24 to secondary, 25 to output)
        assertSame(shadowOf(primary.surface).surfaceTexture, dual.primaryTexture)
        assertSame(shadowOf(secondary.surface).surfaceTexture, dual.secondaryTexture)
        assertEquals(mapOf(output to outputSurface), dual.outputSurfaces)
        // A frame on the secondary texture alone still renders once to the output.
        frame(dual, secondary.surface)
        assertEquals(mapOf(outputSurface to 1), renderer.frames)
        // Releasing one input leaves inputCount at one, and the output stays registered until
        // opcode 20 removes it.
        primary.release()
        shadowOf(dual.handler.looper).idle()
        assertEquals(1, dual.inputCount)
        DispatchRunnable(20, output, output.listener).run()
        assertTrue(renderer.outputSurfaces.isEmpty())
    }
}
