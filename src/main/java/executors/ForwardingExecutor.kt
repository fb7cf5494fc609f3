/*
 * An Executor that hands every command straight to a delegate executor.
 */
package executors

import java.util.concurrent.Executor

class ForwardingExecutor(private val delegate: Executor) : Executor {
    override fun execute(command: Runnable) = delegate.execute(command)
}
