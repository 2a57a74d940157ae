// Stand-in for Hydraulic's own concurrency utilities, which no registry serves: only the members this library calls.
package hydraulic.utils.concurrency

import dev.progress4j.api.ProgressReport
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream

/** This stream, run in parallel. */
fun <T> Stream<T>.safeParallel(): Stream<T> = parallel()

/** A parallel stream of this collection. */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()

/** Runs [action] on the items in parallel, reporting the count done to [tracker]. */
fun <T> safeParallelForEachWithProgress(items: Collection<T>, tracker: ProgressReport.Tracker, message: String, action: (T) -> Unit) {
    val done = AtomicLong()
    tracker.report(ProgressReport.create(message, items.size.toLong()))
    items.parallelStream().forEach {
        action(it)
        tracker.report(ProgressReport.create(message, items.size.toLong(), done.incrementAndGet()))
    }
}

/** Runs a blocking [block], telling the fork-join pool so that it can add a thread meanwhile. */
fun <T> signalBlocking(block: () -> T): T {
    var result: Result<T>? = null
    ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
        override fun block(): Boolean {
            result = runCatching(block)
            return true
        }

        override fun isReleasable() = result != null
    })
    return result!!.getOrThrow()
}
