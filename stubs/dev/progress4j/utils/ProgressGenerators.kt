// Stand-in for the progress4j utilities, which no registry here serves: only the members this library calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/** A tracker that drops every report. */
class IgnoreProgress private constructor() : ProgressReport.Tracker {
    override fun report(progress: ProgressReport) {}

    companion object {
        @JvmField
        val INSTANCE = IgnoreProgress()
    }
}

object ProgressGenerators {
    /** Runs [action] on each item, reporting the count done after each one. */
    @JvmStatic
    fun <T> forEachWithProgress(items: Iterable<T>, tracker: ProgressReport.Tracker, message: String, action: (T) -> Unit) {
        val list = items.toList()
        var report = ProgressReport.create(message, list.size.toLong())
        tracker.report(report)
        for (item in list) {
            action(item)
            report = report.withIncremented(1)
            tracker.report(report)
        }
    }

    /** Opens [path] as a stream that reports the bytes read against the file's size. */
    @JvmStatic
    fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker, message: String): InputStream =
        withProgress(Files.newInputStream(path), tracker, ProgressReport.create(message, Files.size(path), 0, ProgressReport.Units.BYTES))

    /** Wraps [stream] so that every read reports the bytes read so far, added to what [start] had completed. */
    @JvmStatic
    fun withProgress(stream: InputStream, tracker: ProgressReport.Tracker, start: ProgressReport): InputStream =
        object : FilterInputStream(stream) {
            private var report = start

            private fun counted(n: Long): Long {
                if (n > 0) {
                    report = report.withIncremented(n)
                    tracker.report(report)
                }
                return n
            }

            override fun read(): Int = super.read().also { if (it != -1) counted(1) }

            override fun read(b: ByteArray, off: Int, len: Int): Int = counted(super.read(b, off, len).toLong()).toInt()

            override fun skip(n: Long): Long = counted(super.skip(n))
        }
}

/** Wraps this stream so that reads are reported to [tracker], against an unknown total. */
fun InputStream.withProgress(tracker: ProgressReport.Tracker): InputStream =
    ProgressGenerators.withProgress(this, tracker, ProgressReport.createIndeterminate("Reading"))
