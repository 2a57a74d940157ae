package hydraulic.shell.impl

import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.tinylog.kotlin.Logger

/**
 * Runs one redirect [handler] of a command on its own thread, fed through [writeSide].
 */
class OutputHandlerThread(
    private val spec: String,
    commandName: String,
    private val handler: (InputStream) -> Unit,
) : Thread("Output handler for $commandName $spec") {
    private val readSide = PipedInputStream(64 * 1024)
    val writeSide = PipedOutputStream(readSide)

    override fun run() {
        try {
            readSide.use(handler)
        } catch (e: Exception) {
            Logger.warn(e, "Redirect $spec failed")
        }
    }
}
