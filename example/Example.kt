/*
 * Demo entry point: filters ten items that share one key, prints what is kept, runs a command
 * through a forwarding executor on the calling thread, then prints converter class names.
 */
package example

import app.bridge.MultiAdapter
import app.dispatch.DispatchRunnable
import batch.Batch
import executors.ForwardingExecutor
import keys.KeySelector
import java.util.concurrent.Executor

fun main() {
    val batch = Batch((1..10).map { "item $it" }.toMutableList())
    MultiAdapter(KeySelector { "one key" }).filter(batch)
    println("Kept ${batch.items.size}: ${batch.items}")
    DispatchRunnable(28, ForwardingExecutor(Executor { it.run() }), Runnable { println("Command ran") }).run()
    println(MultiAdapter.converterClassNames("a.b.C").joinToString())
}
