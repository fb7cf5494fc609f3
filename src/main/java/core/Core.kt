package core

import app.dispatch.DispatchRunnable
import futures.CompleterFuture
import logging.Logger
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

typealias Sink = support.Consumer

interface Observer {
    fun onNewData(value: Any?)
    fun onError(t: Throwable)
}

/** Holds a value or an error; reading [value] throws the error wrapped in ExecutionException. */
class ValueResult(private val result: Any?, private val error: Throwable? = null) {
    val value: Any?
        get() = if (error != null) throw ExecutionException(error) else result
}

class ImmediateObservable(val result: ValueResult)

/** Hands each LiveData change to [observer] on [executor] while [active] holds. */
class ObserverAdapter(val executor: Executor, val observer: Observer) : androidx.lifecycle.Observer<Any?> {
    val active = AtomicBoolean(true)

    override fun onChanged(value: Any?) = executor.execute(DispatchRunnable(15, this, value))
}

/** A shared surface; [terminationFuture] completes once it is closed and no longer in use. */
class DeferrableSurface {
    val lock = Any()
    var closed = false
    var useCount = 0
    val terminationFuture = CompleterFuture()

    init {
        usedCount.incrementAndGet()
        totalCount.incrementAndGet()
    }

    fun close() = synchronized(lock) {
        closed = true
        if (useCount == 0) terminationFuture.complete(null)
    }

    fun logCounts(message: String, used: Int, total: Int) =
        Logger.warn("DeferrableSurface", "$message[used_surfaces=$used, total_surfaces=$total] $this")

    companion object {
        val usedCount = AtomicInteger()
        val totalCount = AtomicInteger()
    }
}
