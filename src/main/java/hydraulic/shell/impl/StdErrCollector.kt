package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.concurrency.signalBlocking

import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture

import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Collect the stderr output of some [Process] into a list of strings, i.e. lines.
 * Prints the read lines as they arrive to the Hydraulic shell's stderr as well, if usesConsole is set.
 *
 * **Notes:**
 * - Lines returned from [asyncCollectLines] never contain line breaks.
 * - Only the last [numLinesToCollect] lines are kept.
 */
internal class StdErrCollector(
    private val stream: InputStream,
    private val numLinesToCollect: Int,
    private val logAtLevel: Level,
    usesConsole: Boolean
) {
    /**
     * Reading starts as soon as the collector is built, so stderr is drained while the process
     * still runs.
     */
    val asyncCollectLines: CompletableFuture<List<String>> = CompletableFuture.supplyAsync {
        ArrayDeque<String>().apply {
            // An interrupt or read error ends collection early; the lines gathered so far become
            // the result instead of failing the future.
            try {
                signalBlocking {
                    stream.bufferedReader().forEachLine { line ->
                        if (usesConsole) System.err.println(line)
                        offerLast(line)
                        // Keeps a sliding window: with a limit of 3 and lines a..e, only c, d, e
                        // remain; a limit of 0 keeps nothing.
                        if (this.size > numLinesToCollect) removeFirst()
                    }
                }
            } catch (e: InterruptedException) {
            } catch (e: IOException) {
                // Reading stopped; keep whatever lines were collected so far.
            }
        }.toList()
    }

    fun logError(msg: String) {
        // Blocks until reading finishes, normally when the process closes stderr.
        val stderr = asyncCollectLines.get().takeUnless { it.isEmpty() }?.joinToLines() ?: "<no stderr output>"
        // Any level other than WARN is logged at debug.
        if (logAtLevel == Level.WARN) Logger.warn("$msg. Last lines of stderr output are:\n{}", stderr)
        else Logger.debug("$msg. Last lines of stderr output are:\n{}", stderr)
    }
}
