package hydraulic.shell.impl

import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import org.apache.commons.compress.parallel.ScatterGatherBackingStore
import org.apache.commons.compress.parallel.ScatterGatherBackingStoreSupplier

private class NIOScatterGatherBackingStoreSupplier(private val destination: Path) :
    ScatterGatherBackingStoreSupplier, AutoCloseable {
    private val count = AtomicInteger()
    private val streams = ConcurrentLinkedQueue<NIOScatterGatherBackingStore>()

    override fun get(): ScatterGatherBackingStore {
        // Each store gets a unique hidden sibling of the destination, e.g. ".app.zip-fragment-3";
        // the atomic counter keeps names distinct across threads.
        val path = destination.parent.resolve("." + destination.fileName + "-fragment-" + count.incrementAndGet())
        val store = NIOScatterGatherBackingStore(path)
        streams.add(store)
        return store
    }

    override fun close() {
        // Closes every store handed out by get.
        streams.forEach {
            it.close()
        }
    }
}
