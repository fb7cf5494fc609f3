/*
 * Checks the value-passing opcodes of DispatchRunnable, each of which pairs a target with an
 * argument. They cover delivery to consumers and observers, releasing, LiveData observation and
 * reads, and completing or cancelling futures. They also cover work-execution listeners,
 * cancellation forwarding, timers, job completion, executor forwarding and the relay used for any
 * other opcode. Every test runs the runnable directly on the test thread and asserts what arrived
 * in got, in order. Only the LiveData test defers delivery, through an executor that holds
 * runnables until the test runs them.
 */
package app.dispatch

import android.app.job.JobParameters
import androidx.lifecycle.MutableLiveData
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import common.TaskId
import common.ValuePair
import concurrent.Cancellation
import concurrent.SettableResult
import core.ImmediateObservable
import core.Observer
import core.ObserverAdapter
import core.ValueResult
import executors.ForwardingExecutor
import forwarding.ResultForwarder
import futures.Completer
import futures.CompleterFuture
import listeners.ListListener
import payload.Payload
import relay.Event
import relay.EventRelay
import support.Consumer
import timers.WorkTimer
import work.ExecutionListener
import work.ListenerRegistry
import work.WorkRunner
import work.WorkToken
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ValueDispatchTest {
    /**
     * Both sink and observer append to got, so each test asserts one ordered list; it takes nulls
     * because observed values and results may be null.
     */
    private val got = ArrayList<Any?>()
    private val sink = Consumer { got += it }
    private val observer = object : Observer {
        override fun onNewData(value: Any?) { got += value }
        override fun onError(t: Throwable) { got += t }
    }

    @Test
    fun sinkReceivesPayloadAndStateUpdate() {
        val payload = Payload()
        val update = StateUpdate()
        DispatchRunnable(0, payload, sink).run()
        // Opcodes 0 and 2 both hand their target to the consumer argument, so got holds the
        // payload and then the update.
        DispatchRunnable(2, update, sink).run()
        assertEquals(listOf(payload, update), got)
    }

    @Test
    fun releaseTargetAndArgument() {
        fun releasable(name: String) = object : Releasable {
            override fun release() { got += name }
        }
        val target = releasable("target")
        // Opcode 1 releases the target and then the argument; with a null argument only the target
        // is released, giving target, argument, target.
        DispatchRunnable(1, target, releasable("argument")).run()
        DispatchRunnable(1, target, null).run()
        assertEquals(listOf("target", "argument", "target"), got)
    }

    @Test
    fun immediateObservableGivesValueOrError() {
        val error = RuntimeException("bad")
        DispatchRunnable(11, ImmediateObservable(ValueResult("x")), observer).run()
        // A result holding an error reaches onError as an ExecutionException whose cause is the
        // original; a plain value reaches onNewData unwrapped.
        DispatchRunnable(11, ImmediateObservable(ValueResult(null, error)), observer).run()
        assertEquals("x", got[0])
        assertSame(error, (got[1] as ExecutionException).cause)
    }

    @Test
    fun liveDataReachesTheObserverWhileActive() {
        val queued = ArrayList<Runnable>()
        // This executor only queues, so nothing reaches the observer until the test runs the queue
        // itself.
        val adapter = ObserverAdapter(Executor { queued += it }, observer)
        val data = MutableLiveData<Any?>()
        // Opcode 13 attaches the adapter to the LiveData held first in the pair.
        DispatchRunnable(13, ValuePair(data, null), adapter).run()
        data.value = ValueResult("x")
        assertTrue(got.isEmpty())
        queued.forEach(Runnable::run)
        assertEquals(listOf("x"), got)
        // With active false, every queued delivery is dropped, including the earlier one for x
        // when it runs again, so got still holds a single x.
        adapter.active.set(false)
        data.value = ValueResult("y")
        queued.forEach(Runnable::run)
        assertEquals(listOf("x"), got)
    }

    @Test
    fun currentValueCompletesTheFuture() {
        val data = MutableLiveData<Any?>()
        val empty = Completer()
        // With no value set, opcode 14 fails the completer's future with this message; once a
        // value is set, the future gets it unwrapped from ValueResult.
        DispatchRunnable(14, ValuePair(data, null), empty).run()
        val e = runCatching { empty.future.get() }.exceptionOrNull()!!.cause!!
        assertEquals("Observable has not yet been initialized with a value.", e.message)
        data.value = ValueResult("x")
        val held = Completer()
        DispatchRunnable(14, ValuePair(data, null), held).run()
        assertEquals("x", held.future.get())
    }

    @Test
    fun completerSetAndFutureCancelled() {
        val completer = Completer()
        val future = CompleterFuture()
        // Opcode 16 completes the completer with null and cancels the future passed as argument.
        DispatchRunnable(16, completer, future).run()
        assertNull(completer.future.get())
        assertTrue(future.isCancelled)
    }

    @Test
    fun everyListenerIsToldOfTheExecution() {
        val id = TaskId()
        val registry = ListenerRegistry()
        // Two listeners are registered so the test shows that opcode 21 calls each one with the id
        // and needsReschedule false.
        repeat(2) {
            registry.listeners += object : ExecutionListener {
                override fun onExecuted(id: TaskId, needsReschedule: Boolean) { got.add(listOf(id, needsReschedule)) }
            }
        }
        DispatchRunnable(21, registry, id).run()
        assertEquals(listOf(listOf(id, false), listOf(id, false)), got)
    }

    @Test
    fun cancellationOfTheRunnerIsPassedOn() {
        val runner = WorkRunner()
        val dependent = SettableResult()
        // Opcode 22 passes on only a cancellation: with no result yet, or with a normal value,
        // dependent stays unset.
        DispatchRunnable(22, runner, dependent).run()
        assertNull(dependent.value)
        runner.resultFuture.value = "done"
        DispatchRunnable(22, runner, dependent).run()
        assertNull(dependent.value)
        runner.resultFuture.value = Cancellation()
        DispatchRunnable(22, runner, dependent).run()
        assertTrue(dependent.value is Cancellation)
    }

    @Test
    fun listListenerGetsTheList() {
        val results = arrayListOf<Any?>("a", "b")
        // The forwarder is expected to give its listener a list equal to the argument, as a single
        // onResults call.
        DispatchRunnable(23, ResultForwarder(object : ListListener {
            override fun onResults(results: List<*>) { got.add(results) }
        }), results).run()
        assertEquals(listOf(results), got)
    }

    @Test
    fun timerStopsTheToken() {
        val token = WorkToken()
        // Opcode 26 calls the timer's callback once with the token and reason 3.
        DispatchRunnable(26, WorkTimer { t, reason -> got.add(listOf(t, reason)) }, token).run()
        assertEquals(listOf(listOf(token, 3)), got)
    }

    @Test
    fun jobFinishesWithoutReschedule() {
        // The service is built through Robolectric so that its shadow records whether the job
        // finished and whether a reschedule was requested.
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        // Opcode 27 is expected to finish the job without asking for a reschedule; the mocked
        // parameters carry no data.
        DispatchRunnable(27, service, mock(JobParameters::class.java)).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun commandRunsThroughTheDelegate() {
        // The command runs through the delegate executor, so delegate is recorded before command.
        DispatchRunnable(28, ForwardingExecutor { got += "delegate"; it.run() }, Runnable { got += "command" }).run()
        assertEquals(listOf("delegate", "command"), got)
    }

    @Test
    fun otherOpcodesRelayTheEvent() {
        val event = Event()
        // An opcode not used by the other tests is expected to pass the event through the relay on
        // to sink.
        DispatchRunnable(99, EventRelay(sink), event).run()
        assertEquals(listOf(event), got)
    }
}
