package hydraulic.shell.impl

import java.io.InputStream
import java.util.concurrent.CompletableFuture

/**
 * A started command: its output streams (no [stdOut] when it writes to the console), its exit code
 * to come, a way to kill it, and how it is shown in logs.
 */
class ExecState(
    val stdOut: InputStream?,
    val stdErr: InputStream,
    val future: CompletableFuture<Int>,
    val destroy: () -> Unit,
    val cmdAsString: String,
)
