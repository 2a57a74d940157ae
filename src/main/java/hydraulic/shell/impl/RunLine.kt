/*
 * Bundles a command's arguments, its stdout and stderr handlers, and an optional result holder.
 */
package hydraulic.shell.impl

import java.util.concurrent.atomic.AtomicReference

class RunLine(
    val args: List<String>,
    val stdOutHandlers: List<HandlerAndSpec>,
    val stdErrHandlers: List<HandlerAndSpec>,
    val returnValue: AtomicReference<Any?>?,
)
