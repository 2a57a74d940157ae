/*
 * Writes a directory tree to a zip archive, compressing entries in parallel.
 * ParallelScatterZipCreator asks the supplier for backing stores, fills them on a thread pool, and
 * then gathers them into the destination. Each backing store is a hidden fragment file beside the
 * destination. Closing the supplier afterwards closes every store it handed out and deletes its
 * file. Entries carry Unix type flags and permission bits, and symbolic links are stored as their
 * target text.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.parallel.ScatterGatherBackingStore
import org.apache.commons.compress.parallel.ScatterGatherBackingStoreSupplier

private class NIOScatterGatherBackingStoreSupplier(private val destination: Path) :
    ScatterGatherBackingStoreSupplier, AutoCloseable {
    private val count = AtomicInteger()
    /**
     * Concurrent, since get may be called from several worker threads; close uses it to reach
     * every fragment.
     */
    private val streams = ConcurrentLinkedQueue<NIOScatterGatherBackingStore>()

    override fun get(): ScatterGatherBackingStore {
        // Fragments are numbered from 1 per supplier, e.g. /out/app.zip gives
        // /out/.app.zip-fragment-1, then -2.
        val path = destination.parent.resolve("." + destination.fileName + "-fragment-" + count.incrementAndGet())
        val store = NIOScatterGatherBackingStore(path)
        streams.add(store)
        return store
    }

    override fun close() {
        streams.forEach {
            it.close()
        }
    }
}

/** Holds one fragment of a zip being written in parallel in the file at [path], deleted on close. */
private class NIOScatterGatherBackingStore(private val path: Path) : ScatterGatherBackingStore {
    private val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)

    override fun writeOut(data: ByteArray, offset: Int, length: Int) {
        val buffer = ByteBuffer.wrap(data, offset, length)
        // A channel write may take fewer bytes than remain, so it loops until the buffer is
        // drained.
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    /**
     * Ends writing before getInputStream reopens the file to read the fragment back.
     */
    override fun closeForWriting() = channel.close()

    override fun getInputStream(): InputStream = Files.newInputStream(path)

    override fun close() {
        channel.close()
        // Closing the channel again has no effect if closeForWriting already ran; the fragment
        // file is then removed.
        Files.deleteIfExists(path)
    }
}

/**
 * Writes a zip of the tree [source] to [destination], compressing its files in parallel through
 * fragment files beside the destination. Unix modes, times and symbolic links are stored.
 */
fun zipImpl(shell: Shell, source: Path, destination: Path): Path {
    shell.log("zip {} {}", destination, source)
    // Every level except NONE uses deflate.
    val method = if (shell.zipOptions.compressionLevel == Shell.CompressionLevel.NONE) ZipEntry.STORED else ZipEntry.DEFLATED
    // The walk stream is drained into a sorted list and closed before any entry is added.
    val files = shell.walkImpl(source).use { it.sorted().toList() }
    NIOScatterGatherBackingStoreSupplier(destination).use { supplier ->
        val creator = ParallelScatterZipCreator(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()), supplier)
        for (file in files) {
            // Joins path segments with slashes whatever the platform separator, e.g.
            // source/a/b.txt becomes a/b.txt.
            val name = file.relativeTo(source).joinToString("/")
            // The source root itself relativizes to an empty name and gets no entry.
            if (name.isEmpty()) continue
            val isDirectory = file.isDirectory(LinkOption.NOFOLLOW_LINKS)
            val entry = ZipArchiveEntry(if (isDirectory) "$name/" else name)
            entry.method = method
            entry.time = file.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS).toMillis()
            // Reads the link's own permissions, not its target's.
            val mode = file.getPosixMode(false).mode
            // Content is opened only when the creator compresses the entry, so no file handle is
            // held while entries are queued.
            val content: () -> InputStream = when {
                file.isSymbolicLink() -> {
                    entry.unixMode = UnixStat.LINK_FLAG or mode
                    val target = file.readSymbolicLink().toString().replace('\\', '/')
                    ({ target.byteInputStream() })
                }
                isDirectory -> {
                    entry.unixMode = UnixStat.DIR_FLAG or mode
                    ({ InputStream.nullInputStream() })
                }
                else -> {
                    entry.unixMode = UnixStat.FILE_FLAG or mode
                    ({ Files.newInputStream(file) })
                }
            }
            creator.addArchiveEntry(entry, content)
        }
        // Gathers all fragments into the destination; the surrounding use then deletes the
        // fragment files.
        ZipArchiveOutputStream(destination).use { creator.writeTo(it) }
    }
    return destination
}
