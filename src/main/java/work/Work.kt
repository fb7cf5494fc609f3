/*
 * Types for running work: a token, an execution listener, a listener list paired with its own lock
 * object, and a runner's settable result.
 */
package work

import common.TaskId
import concurrent.SettableResult

class WorkToken

interface ExecutionListener {
    fun onExecuted(id: TaskId, needsReschedule: Boolean)
}

class ListenerRegistry {
    val lock = Any()
    val listeners = ArrayList<ExecutionListener>()
}

class WorkRunner {
    val resultFuture = SettableResult()
}
