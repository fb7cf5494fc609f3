/*
 * Runs one deferred action picked by an integer opcode, casting the untyped target and argument to
 * the types that opcode expects, so a single Runnable class can be posted to executors for many
 * unrelated callbacks. Some opcodes chain: capture opcodes 4 and 6 post new DispatchRunnable
 * instances with opcodes 10 and 9 to the capture target's callback executor, while 5 and 7 post
 * CaptureResultTask instead. The surface-processor opcodes build SurfaceTexture and Surface
 * objects on the renderer's GL thread and record them in the processor's renderer and output map.
 * Pairing an opcode with the wrong target or argument types fails with ClassCastException at the
 * cast.
 */
package app.dispatch

import actions.RequestCallback
import android.app.job.JobParameters
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.lifecycle.LiveData
import callbacks.SaveCallbacks
import capture.CaptureHandle
import capture.CaptureQueue
import capture.CaptureResultTask
import capture.CaptureTarget
import capture.CaptureTracker
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import common.TaskId
import common.TaskLauncher
import common.ValuePair
import concurrent.Cancellation
import concurrent.SettableResult
import core.DeferrableSurface
import core.ImmediateObservable
import core.Observer
import core.ObserverAdapter
import core.Sink
import core.ValueResult
import dual.DualSurfaceProcessor
import dual.DualSurfaceReleaseListener
import executors.ForwardingExecutor
import forwarding.ResultForwarder
import futures.Completer
import futures.CompleterFuture
import gl.GlChecks
import handlers.OutputCallback
import listeners.ListListener
import logging.Logger
import payload.Payload
import processing.PendingTask
import processing.SurfaceOutput
import processing.SurfaceProcessor
import processing.SurfaceReleaseListener
import relay.Event
import relay.EventRelay
import support.Consumer
import support.Preconditions
import threads.ThreadChecks
import timers.WorkTimer
import work.ExecutionListener
import work.ListenerRegistry
import work.WorkRunner
import work.WorkToken
import java.io.File
import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one of several small tasks, selected by [opcode], on [target] with [argument].
 */
class DispatchRunnable(
    val opcode: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        // Every opcode outside 0 to 28, negative values included, reaches the else branch, which
        // treats target as an EventRelay and argument as an Event.
        when (opcode) {
            0 -> (argument as Sink).accept(target as Payload)
            // The target is always released first; the argument is released afterwards only when
            // it is non-null.
            1 -> {
                (target as Releasable).release()
                (argument as Releasable?)?.release()
            }
            2 -> (argument as Sink).accept(target as StateUpdate)
            3 -> (target as SurfaceProvider).onSurfaceRequested(argument as SurfaceRequest)
            // Opcodes 4 to 7 share one pattern: read the handle's tracker, check the calling
            // thread, and do nothing further when the tracker is aborted. Here a CaptureError is
            // forwarded as opcode 10, which calls onError.
            4 -> {
                val g = (target as CaptureHandle).tracker
                ThreadChecks.checkThread()
                if (!g.aborted) {
                    // The capture-state future must already be done, or checkState fails with this
                    // message before markCompleted runs.
                    Preconditions.checkState("onImageCaptured() must be called before onFinalResult()", g.captureState.future.isDone)
                    g.markCompleted()
                    val sink = g.target
                    sink.callbackExecutor.execute(DispatchRunnable(10, sink, argument as CaptureError))
                }
            }
            5 -> {
                val g = (target as CaptureHandle).tracker
                ThreadChecks.checkThread()
                // An aborted capture closes the image here, because no task is posted that would
                // receive it.
                if (g.aborted) (argument as CapturedImage).close()
                else {
                    Preconditions.checkState("onImageCaptured() must be called before onFinalResult()", g.captureState.future.isDone)
                    g.markCompleted()
                    val sink = g.target
                    // The same CaptureResultTask type carries the image here with 0 and the Bitmap
                    // under opcode 7 with 1.
                    sink.callbackExecutor.execute(CaptureResultTask(sink, argument as CapturedImage, 0))
                }
            }
            6 -> {
                val g = (target as CaptureHandle).tracker
                ThreadChecks.checkThread()
                if (!g.aborted) {
                    Preconditions.checkState("onImageCaptured() must be called before onFinalResult()", g.captureState.future.isDone)
                    g.markCompleted()
                    val sink = g.target
                    // The SaveResult is forwarded as opcode 9, which reports the saved file's
                    // path.
                    sink.callbackExecutor.execute(DispatchRunnable(9, sink, argument as SaveResult))
                }
            }
            // Unlike opcodes 4 to 6, this branch neither checks the capture future nor marks the
            // tracker completed, so a Bitmap can be delivered while the capture is still pending.
            7 -> {
                val g = (target as CaptureHandle).tracker
                ThreadChecks.checkThread()
                if (!g.aborted) {
                    val sink = g.target
                    sink.callbackExecutor.execute(CaptureResultTask(sink, argument as Bitmap, 1))
                }
            }
            8 -> (target as CaptureQueue).pending.remove(argument as CaptureTracker)
            9 -> {
                val s = (target as CaptureTarget).callbacks
                // A missing callbacks pair throws NullPointerException here, whereas opcode 10
                // throws IllegalStateException for the same null.
                s!!
                // The SaveResult is only null-checked; onSaved receives the absolute path of the
                // File stored in the pair's second slot.
                Objects.requireNonNull(argument as SaveResult)
                val path = (s.second as File).absolutePath
                val t = s.first as SaveCallbacks
                t.onSaved(path)
            }
            10 -> {
                val s = (target as CaptureTarget).callbacks
                // The error goes to the first element of the pair, cast to SaveCallbacks.
                if (s == null) throw IllegalStateException("One and only one callback is allowed.")
                (s.first as SaveCallbacks).onError(argument as CaptureError)
            }
            11 -> {
                val observer = argument as Observer
                val result = (target as ImmediateObservable).result
                try {
                    // result.value is read inside the try, so an ExecutionException or
                    // InterruptedException from that read reaches onError instead of escaping
                    // run().
                    observer.onNewData(result.value)
                } catch (t: ExecutionException) {
                    observer.onError(t)
                } catch (t2: InterruptedException) {
                    observer.onError(t2)
                }
            }
            12 -> {
                val u = target as DeferrableSurface
                val stackTrace = argument as String
                try {
                    // get() blocks until the surface's termination future completes; on success
                    // the shared used count is decremented and logged next to the total count.
                    u.terminationFuture.get()
                    u.logCounts(
                        "Surface terminated",
                        DeferrableSurface.usedCount.decrementAndGet(),
                        DeferrableSurface.totalCount.get(),
                    )
                } catch (e: Exception) {
                    Logger.warn(
                        "DeferrableSurface",
                        "Unexpected surface termination for $u\nStack Trace:\n$stackTrace",
                    )
                    // Building the message under the surface's lock reads closed and useCount
                    // together; the caught exception is kept as the cause.
                    synchronized(u.lock) {
                        throw IllegalArgumentException(
                            java.lang.String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                u, u.closed, u.useCount,
                            ),
                            e,
                        )
                    }
                }
            }
            13 -> ((target as ValuePair).first as LiveData<*>).observeForever(argument as ObserverAdapter)
            14 -> {
                // An unset LiveData value fails the completer; otherwise the completer receives
                // the wrapped value, which itself may be null.
                val data = ((target as ValuePair).first as LiveData<*>).value as ValueResult?
                val completer = argument as Completer
                if (data == null)
                    completer.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                else completer.set(data.value)
            }
            15 -> {
                val wrapper = target as ObserverAdapter
                // Data is delivered only while the adapter's active flag is true, so a deactivated
                // adapter silently drops this update.
                if (wrapper.active.get()) wrapper.observer.onNewData((argument as ValueResult).value)
            }
            // The completer is completed with null before the future is cancelled with
            // interruption allowed.
            16 -> {
                (target as Completer).set(null)
                (argument as CompleterFuture).cancel(true)
            }
            17 -> (target as SurfaceProcessor).pendingTasks.add(argument as PendingTask)
            18 -> {
                val processor = target as SurfaceProcessor
                val executor = processor.executor
                val output = argument as SurfaceOutput
                // The output's surface is obtained on the processor's executor; the renderer then
                // draws to it, and the map keyed by output lets later code find it again.
                val surface = output.getSurface(
                    executor,
                    OutputCallback(2, processor, output),
                )
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            19 -> {
                val processor = target as SurfaceProcessor
                // The input count rises before the GL checks, so it is incremented even when a
                // check throws.
                ++processor.inputCount
                val renderer = processor.renderer
                // The renderer must be initialized and this must run on its GL thread, because the
                // new SurfaceTexture is built on the renderer's texture id.
                GlChecks.checkInitialized(renderer.initialized as AtomicBoolean, true)
                GlChecks.checkThread(renderer.glThread as Thread)
                val texture = SurfaceTexture(renderer.textureId)
                val request = argument as SurfaceRequest
                val resolution = request.resolution
                // Buffers follow the requested resolution, so a 1920x1080 request yields 1920x1080
                // buffers.
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val callback = RequestCallback(6, processor, request)
                val executor = processor.executor
                // The request listener is set before the surface is provided, both on the
                // processor's executor.
                request.setListener(executor, callback)
                request.provideSurface(surface, executor, SurfaceReleaseListener(processor, request, texture, surface))
                // Frame notifications go to the processor and are delivered on its handler's
                // thread.
                texture.setOnFrameAvailableListener(processor, processor.handler)
            }
            20 -> {
                val output = target as SurfaceOutput
                // The listener is read from the AtomicReference when this runs, so whichever
                // consumer is set at that moment gets the event.
                val listener = (argument as AtomicReference<*>).get()
                (listener as Consumer).accept(SurfaceOutputEvent(output))
            }
            21 -> {
                val registry = target as ListenerRegistry
                val taskId = argument as TaskId
                // Iterating under the registry lock keeps the listener list from changing
                // mid-loop; each listener receives the task id with false.
                synchronized(registry.lock) {
                    for (listener in registry.listeners as ArrayList<ExecutionListener>) {
                        listener.onExecuted(taskId, false)
                    }
                }
            }
            22 -> {
                val s = target as WorkRunner
                val fut = argument as SettableResult
                // The settable result is cancelled only when the runner's own result is a
                // Cancellation; otherwise nothing happens.
                if (s.resultFuture.value is Cancellation) fut.cancel(true)
            }
            23 -> {
                val listener = (target as ResultForwarder).listener
                // The whole list is handed to the forwarder's listener in one call.
                val results = argument as ArrayList<*>
                (listener as ListListener).onResults(results)
            }
            24 -> {
                val processor = target as DualSurfaceProcessor
                ++processor.inputCount
                val request = argument as SurfaceRequest
                val renderer = processor.renderer
                GlChecks.checkInitialized(renderer.initialized as AtomicBoolean, true)
                GlChecks.checkThread(renderer.glThread as Thread)
                val primary = request.primary
                // The request's primary flag selects which of the renderer's two texture ids backs
                // the new texture.
                val texture = SurfaceTexture(if (primary) renderer.primaryTextureId else renderer.secondaryTextureId)
                val resolution = request.resolution
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val releaseListener = DualSurfaceReleaseListener(processor, texture, surface)
                val executor = processor.executor
                request.provideSurface(surface, executor, releaseListener)
                // Only the secondary texture gets a frame-available listener, so new frames on the
                // primary texture alone do not notify the processor.
                if (primary) processor.primaryTexture = texture
                else {
                    processor.secondaryTexture = texture
                    texture.setOnFrameAvailableListener(processor, processor.handler)
                }
            }
            25 -> {
                val processor = target as DualSurfaceProcessor
                val executor = processor.executor
                val output = argument as SurfaceOutput
                val surface = output.getSurface(
                    executor,
                    OutputCallback(3, processor, output),
                )
                // This mirrors opcode 18, except that the output callback is built with 3 and
                // bound to the dual processor.
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            // The timer's launcher stops the work identified by the token, passing 3 as the stop
            // code.
            26 -> ((target as WorkTimer).launcher as TaskLauncher).stop(argument as WorkToken, 3)
            // Passing false tells the job scheduler that the finished job does not need
            // rescheduling.
            27 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            // The argument is handed to the forwarding executor unchanged.
            28 -> (target as ForwardingExecutor).execute(argument as Runnable)
            else -> (target as EventRelay).eventConsumer.accept(argument as Event)
        }
    }
}
