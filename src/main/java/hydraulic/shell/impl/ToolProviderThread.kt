package hydraulic.shell.impl

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.spi.ToolProvider

/**
 * Runs [tool] with [arguments] inside this JVM. Its stderr, and its stdout when [captureOutput] is
 * set, are read from [stdErr] and [stdOut]; otherwise stdout goes to the console.
 */
class ToolProviderThread(
    private val tool: ToolProvider,
    private val arguments: List<String>,
    private val captureOutput: Boolean,
) : Thread("In-JVM tool ${tool.name()}") {
    val stdOut = PipedInputStream(64 * 1024)
    val stdErr = PipedInputStream(64 * 1024)
    val exitCodeFuture = CompletableFuture<Int>()
    private val out = if (captureOutput) PrintStream(PipedOutputStream(stdOut), true) else System.out
    private val err = PrintStream(PipedOutputStream(stdErr), true)

    override fun run() {
        try {
            exitCodeFuture.complete(tool.run(out, err, *arguments.toTypedArray()))
        } catch (t: Throwable) {
            exitCodeFuture.completeExceptionally(t)
        } finally {
            if (captureOutput) out.close() else out.flush()
            err.close()
        }
    }
}
