package hydraulic.shell.impl

import dev.progress4j.api.ProgressReport
import hydraulic.kotlin.utils.text.maybeQuote
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.concurrency.signalBlocking
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.os.OperatingSystemPaths
import hydraulic.utils.text.UnicodeInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.io.PushbackInputStream
import java.lang.reflect.ParameterizedType
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.spi.ToolProvider
import kotlin.io.path.relativeToOrNull
import kotlin.io.readText
import kotlin.io.use
import kotlin.math.abs
import kotlin.random.Random
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.reflect
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.channel.PtyChannelConfiguration
import org.apache.sshd.common.channel.PtyChannelConfigurationMutator
import org.tinylog.Level
import org.tinylog.format.MessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.LoggingProvider
import org.tinylog.provider.ProviderRegistry

/**
 * Parses the given text into lines that can be executed (ignoring some trimming and comments)
 */
fun splitCommandLines(str: String): List<String> {
    // Backslash-newline continuations are joined with a space before splitting into lines. Only
    // lines starting with '#' count as comments. A '#' later in a line is kept.
    return splitToLineSequence(str.trimIndent().replace("\\\n", " "))
        .map { it.trim() }
        .map { if (it.startsWith("#")) "" else it}
        .filterNot { it.isBlank() }
        .toList()
}

@Throws(SubprocessFailed::class)
fun Shell.execProcessor(sshClientSession: ClientSession?, str: String, vararg redirectObjects: Any): Any? {
    val commandList = interpretRunLines(splitCommandLines(str), redirectObjects)
    var result: Any? = null
    commandList.forEach {
        val stdOutProcessor = if (it.stdOutHandlers.isNotEmpty()) {
            { processOutput: InputStream ->
                handleCommandOutput(it, processOutput, it.stdOutHandlers)
            }
        } else null
        val stdErrProcessor = if (it.stdErrHandlers.isNotEmpty()) {
            { processOutput: InputStream ->
                handleCommandOutput(it, processOutput, it.stdErrHandlers)
            }
        } else null
        execImpl(this, sshClientSession, it.args, stdOutProcessor, stdErrProcessor)
        // Each line overwrites the result only when it had a return: redirect, so the value from
        // the last such line wins.
        if (it.returnValue?.get() != null) {
            result = it.returnValue.get()
        }
    }
    return result
}

/**
 * Removes any redirects, turns them into a usable form. Also expands "~" intelligently.
 */
fun Shell.interpretRunLines(lines: List<String>, objects: Array<out Any>): List<RunLine> {
    return lines.map {
        val splits = splitQuoted(it)
            .map { (str, quote) ->
                // I won't support the other tilde forms as they'd continue to be ambiguous and super complex.
                if (str.startsWith("~") && quote == null) {
                    // Only an unquoted leading '~' is expanded: "~/src" becomes the home directory
                    // plus "/src".
                    OperatingSystemPaths.home + str.drop(1)
                } else {
                    str
                }
            }
            .toMutableList()
        val redirectTargets = ArrayList<ParsedRedirect>()
        // Redirects are scanned from the last token backwards and the scan stops at the first
        // token that is not one. For `cmd >a 2>b` the targets end up as [b, a].
        do {
            val origString = splits.last()
            var chain = origString
            // A blank trailing token fails here with IllegalStateException.
            check(chain.isNotBlank())
            var toStdErr = false
            // Only a leading '2' is stripped. If the rest is not a redirect, origString is kept
            // and the scan ends with the token unchanged.
            if (chain[0] == '2') {
                chain = chain.drop(1)
                toStdErr = true
            }
            val newRedirect = when {
                chain.startsWith(">>") -> ParsedRedirect(toStdErr, chain.drop(2), true, origString)
                chain.startsWith(">") -> ParsedRedirect(toStdErr, chain.drop(1), false, origString)
                else -> break
            }
            redirectTargets.add(newRedirect)
            splits.removeLast()
        } while (splits.isNotEmpty())
        // The do/while stops once splits is empty, so a line made only of redirects would
        // otherwise reach splits.first() below.
        require(splits.isNotEmpty()) { "A command consisted only of redirects: $it" }
        // Because args are executed as: command [args...] we treat redirects as a stack and process in reverse order.
        val stdOutHandlers = ArrayList<HandlerAndSpec>()
        val stdErrHandlers = ArrayList<HandlerAndSpec>()
        // The return: redirect is taken out of redirectTargets first, so it is always the first
        // stdout handler and never reaches getHandlerForTarget. It goes to stdout even when
        // written with the 2 marker.
        val returnValue = maybeAddReturnRedirectHandler(redirectTargets, stdOutHandlers)
        // Build the stderr/stdout chaining behaviour from the top level 'echo' redirect downwards.
        redirectTargets.forEach { (isStdErr, target, isAppend, spec) ->
            (if (isStdErr) stdErrHandlers else stdOutHandlers)
                .add(getHandlerForTarget(this, target, splits.first(), objects, isAppend, spec))
        }
        RunLine(splits, stdOutHandlers, stdErrHandlers, returnValue)
    }
}

private fun maybeAddReturnRedirectHandler(
    redirectTargets: ArrayList<ParsedRedirect>,
    handlers: ArrayList<HandlerAndSpec>
): AtomicReference<Any?>? {
    val prefix = "return:"
    val returns = redirectTargets.filter { it.target.startsWith(prefix) }
    require(returns.size <= 1) { "Cannot have more than one return redirect." }
    val maybeRedirect = returns.singleOrNull()
    return if (maybeRedirect != null) {
        redirectTargets.remove(maybeRedirect)
        val atom = AtomicReference<Any?>()
        val type = maybeRedirect.target.removePrefix(prefix)
        val func: (InputStream) -> Unit = when (type) {
            "string" -> {
                {
                    val str = it.reader(Charsets.UTF_8).buffered().readText()
                    // Drops one trailing newline: "abc\n" becomes "abc" and "a\nb\n" becomes "a\nb".
                    atom.set(str.removeSuffix("\n"))
                }
            }
            "bytes" -> {
                { atom.set(it.readAllBytes()) }
            }
            "lines" -> {
                { atom.set(it.reader(Charsets.UTF_8).buffered().readLines()) }
            }
            else ->
                throw IllegalArgumentException("The return: redirect can only return 'string', 'lines' and 'bytes'")
        }
        handlers.add(HandlerAndSpec(func, maybeRedirect.spec))
        atom
    } else null
}

/**
 * @param targetName a redirect name (right hand side of > or >>) never including the stdErr marker (2).
 * @param isAppend if true then the redirect is >>, overwrite otherwise.
 */
private fun getHandlerForTarget(
    shell: Shell,
    targetName: String,
    commandPath: String,
    objects: Array<out Any>,
    isAppend: Boolean,
    spec: String
): HandlerAndSpec {
    val logPrefix = "log:"
    val argPrefix = "arg:"
    // An empty option array makes Files.newOutputStream use CREATE, TRUNCATE_EXISTING and WRITE.
    val appendOpts = if (isAppend)
        arrayOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    else
        arrayOf()
    val func: (InputStream) -> Unit = when {
        targetName.startsWith(logPrefix) -> {
            {
                val loggingProvider: LoggingProvider = ProviderRegistry.getLoggingProvider()
                // An unknown level name throws IllegalArgumentException only when output arrives,
                // not while parsing.
                val level: Level = Level.valueOf(targetName.removePrefix(logPrefix).uppercase())
                val commandName = Paths.get(commandPath).fileName.toString()
                // The formatter ignores its arguments and prefixes each line with the command's
                // file name. tinylog only calls a formatter for a message with arguments, so the
                // name is passed as one.
                val printer = MessageFormatter { l, _ -> "$commandName: $l" }
                it.reader(Charsets.UTF_8).buffered().use { reader ->
                    reader.lineSequence().forEach { s ->
                        loggingProvider.log(2, "EXEC", level, null, printer, s, commandName)
                    }
                }
            }
        }
        targetName.startsWith(argPrefix) -> {
            // arg:N is 1-based, so >arg:1 refers to the first of the redirect objects.
            val idx = targetName.removePrefix(argPrefix).toInt()
            require(idx - 1 < objects.size) { "There is an >$argPrefix$idx redirect with no corresponding parameter." }
            val dest = objects[idx - 1]
            // The handler is built while the line is interpreted, so setup such as clearing a list
            // happens before any command in the text runs.
            argRedirectToHandler(shell, dest, appendOpts)
        }
        targetName == "System.out" -> {
            {
                // Pump data into stdout in chunks of characters as they arrive.
                val buf = CharArray(1024)
                // Reading through a reader keeps multi-byte UTF-8 characters intact across chunk
                // boundaries.
                it.reader(Charsets.UTF_8).use { reader ->
                    while (true) {
                        val numRead = reader.read(buf)
                        if (numRead == -1) break
                        val str = String(buf, 0, numRead)
                        print(str)
                    }
                }
            }
        }
        else -> ({ copyToPath(it, shell.path(targetName), appendOpts) })
    }
    return HandlerAndSpec(func, spec)
}

private fun argRedirectToHandler(shell: Shell, dest: Any, opts: Array<StandardOpenOption>): (InputStream) -> Unit {
    return when (dest) {
        is MutableList<*> -> {
            // Without >> the list is emptied once, when the handler is created, not each time
            // output arrives.
            if (!opts.contains(StandardOpenOption.APPEND))
                dest.clear()
            ({ it: InputStream ->
                @Suppress("UNCHECKED_CAST")
                dest as MutableList<String>
                dest.addAll(UnicodeInputStream.streamToReader(it).readLines())
            })
        }
        is OutputStream -> ({ it.buffered().transferTo(dest) })
        is StringBuilder -> ({
            UnicodeInputStream.streamToReader(it).lineSequence().forEach { line -> dest.append(line).append('\n') }
        })
        is Path -> ({ copyToPath(it, shell.path(dest), opts) })
        else -> {
            // The lambda's parameter type decides whether it receives lines or the raw stream.
            if (dest is Consumer<*> || dest is Function1<*, *>) {
                { it: InputStream ->
                    val iface = dest.javaClass.genericInterfaces.singleOrNull() as? ParameterizedType
                    var argType = iface?.actualTypeArguments?.singleOrNull()
                    if (dest is Function1<*, *>) {
                        // It's a lambda, we have to use kotlin reflection to discover param types :( Java lambdas
                        // would be covered in the previous branch.
                        argType = dest.reflect()?.parameters?.singleOrNull()?.type?.jvmErasure?.qualifiedName?.let {
                            when (it) {
                                "java.lang.String", "kotlin.String" -> String::class.java
                                "java.io.InputStream" -> InputStream::class.java
                                else -> Class.forName(it)
                            }
                        }
                    }
                    // If the parameter type cannot be found, the lambda is fed text lines.
                    if (argType == null || argType == String::class.java) {
                        UnicodeInputStream.streamToReader(it)
                            .lineSequence()
                            .forEach { line -> invokeSingleArgLambda(dest, line) }
                    } else if (argType == InputStream::class.java) {
                        invokeSingleArgLambda(dest, it)
                    } else {
                        throw IllegalArgumentException("Single parameter of a function passed as an exec redirect must be String or InputStream, was: ${argType}")
                    }
                }
            } else {
                throw IllegalArgumentException("Unrecognized type in redirect: ${dest.javaClass.toGenericString()}")
            }
        }
    }
}

private fun <T> invokeSingleArgLambda(dest: Any, arg: T) {
    if (dest is Consumer<*>) {
        @Suppress("UNCHECKED_CAST")
        (dest as Consumer<T>).accept(arg)
    } else if (dest is Function1<*, *>) {
        @Suppress("UNCHECKED_CAST")
        (dest as Function1<T, *>).invoke(arg)
    } else {
        throw UnsupportedOperationException("Unsupported lambda type ${dest.javaClass}")
    }
}

private fun execImpl(
    shell: Shell,
    sshClientSession: ClientSession?,
    commandAndArguments: List<String>,
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?
) {
    val arguments = commandAndArguments.toMutableList()
    // Env var assignments at the start of the command override the shell's environment.
    val env = shell.ENV + removeEnvVarsFromCommand(arguments)
    // A line made only of NAME=value tokens leaves nothing here, and removeFirst throws
    // NoSuchElementException.
    val command = arguments.removeFirst()
    val toolProvider: ToolProvider? = if (shell.runOptions.runInJVM) {
        // A .jar in the working directory is run via a wrapper, anything else is looked up as a ToolProvider.
        if (command.endsWith(".jar") && Files.exists(with(shell) { dir / command }))
                JarToolProviderWrapper(with(shell) { dir / command })
            else findToolProvider(command)
    } else null
    // With no processors the child's stdout goes straight to the console and the ExecState has no
    // stdout stream.
    val interceptOutputToConsole = stdOutProcessor == null && stdErrProcessor == null
    val execState = when {
        sshClientSession != null -> prepareRemoteExecution(shell, sshClientSession, arguments, command, interceptOutputToConsole, env)
        toolProvider != null -> {
            val realVars = System.getenv()
            // Rejects any variable whose name is not already in this JVM's environment. Values of
            // existing names are not compared.
            if (env.minus(realVars.keys).isNotEmpty())
                throw UnsupportedOperationException("Extra environment variables aren't currently supported for in-JVM execution.")
            prepareInJVMExecution(shell, toolProvider, arguments, command, interceptOutputToConsole)
        }
        else -> prepareOutOfProcessExecution(shell, command, arguments, env, interceptOutputToConsole)
    }
    shell.log(execState.cmdAsString)
    waitForSubProcess(shell,
        stdOutProcessor,
        stdErrProcessor,
        execState,
        command,
        arguments,
        shell.runOptions.ignoreExitCodes,
        interceptOutputToConsole)
}

private fun waitForSubProcess(
    shell: Shell,
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?,
    execState: ExecState,
    command: String,
    arguments: List<String>,
    ignoreExitCodes: Boolean,
    usesConsole: Boolean
) {
    // If the user did not spawn a handler for stderr at all they will not get told about it when it happens and we
    // have to take over the logging thread.
    val savedStdErr = if (stdErrProcessor == null) {
        // The collector is only made when stderr is not redirected. Otherwise a failure reports
        // "<unavailable>" as its error lines.
        StdErrCollector(
            execState.stdErr,
            shell.runOptions.errorLinesToSave,
            if (shell.runOptions.logWarningOnFailure) Level.WARN else Level.DEBUG,
            usesConsole
        )
    } else {
        null
    }
    // Async stderr handling if requested.
    val errHandlerThread = if (stdErrProcessor != null) {
        // Stderr is drained on another thread while stdout is read on this one, so a child that
        // fills its stderr pipe cannot stall while we block on stdout.
        CompletableFuture.supplyAsync {
            sendStreamToProcessorAndSkipRemaining(
                stdErrProcessor,
                execState.stdErr,
                execState
            )
        }
    } else {
        null
    }
    // Stdout is processed in our current thread. We also swallow all the errors up until stdout completes due to this.
    // TODO: Implement a better option
    if (stdOutProcessor != null) {
        sendStreamToProcessorAndSkipRemaining(stdOutProcessor, checkNotNull(execState.stdOut), execState)
    }
    // Wait for stderr processing to finish, if any.
    errHandlerThread?.get()
    // Note that all the remoting logic is made transparent by ExecState: it does not need to care what the underlying
    // API's behaviour is.
    // TODO: If stdErrProcessor throws, kill thread!
    val returnValue = try {
        // The timeout only starts once both output streams have been fully handled, so time spent
        // in slow redirect handlers is not counted against it.
        execState.future.get(shell.runOptions.timeout.toMillis(), TimeUnit.MILLISECONDS).toInt()
    } catch (e: ExecutionException) {
        // A failed future is reported as exit code 1, with the cause's stack trace as the error
        // lines.
        throw SubprocessFailed(command, arguments.toList(), 1, e.cause!!.stackTraceToString().splitToLineList())
    } catch (e: TimeoutException) {
        // Killed first: the stderr collector only finishes once the command has closed stderr.
        execState.destroy()
        savedStdErr?.logError("${shell.dir.normalize()}\$ ${execState.cmdAsString}: Timed out after ${shell.runOptions.timeout}")
        throw TimeoutException("Sub-process timed out: ${execState.cmdAsString}")
    } catch (e: InterruptedException) {
        execState.destroy()
        throw InterruptedException("Killed subprocess due to interrupt: ${execState.cmdAsString}")
    }
    if (returnValue != 0 && !ignoreExitCodes) {
        savedStdErr?.logError("${shell.dir.normalize()}\$ ${execState.cmdAsString}: Exited with error code $returnValue")
        // With logWarningOnFailure the warning above is all a failure gives.
        if (shell.runOptions.logWarningOnFailure) return
        val lastErrors = savedStdErr?.asyncCollectLines?.get() ?: listOf("<unavailable>")
        throw SubprocessFailed(command, arguments.toList(), returnValue, lastErrors)
    }
}

private fun sendStreamToProcessorAndSkipRemaining(
    streamProcessor: (InputStream) -> Unit,
    stream: InputStream,
    execState: ExecState
) {
    try {
        signalBlocking {
            streamProcessor(stream)
        }
    } catch (t: Throwable) {
        // Kill the producer when a processor fails, otherwise it could block forever on output
        // that nobody reads.
        execState.destroy()
        throw t
    }
    try {
        // Drains whatever the processor left unread, so the producer never blocks writing into a
        // full pipe before it can exit.
        stream.skip(Long.MAX_VALUE)
    } catch (e: IOException) {
        // Can happen if the stream was already closed, e.g. after the process was destroyed.
    }
}

/**
 * Only out-of-process execution splits on "|". The SSH and in-JVM paths reject it here.
 */
private fun checkForPipelineAttempt(arguments: List<String>) {
    if ("|" in arguments) {
        throw UnsupportedOperationException("Pipeline operations are not currently supported")
    }
}

private fun prepareOutOfProcessExecution(shell: Shell, command: String, arguments: List<String>, env: Map<String, String>, usesConsole: Boolean): ExecState {
    val fullCommand = listOf(command) + arguments
    
    val commandParts = mutableListOf<List<String>>()
    var currentPart = mutableListOf<String>()
    
    for (arg in fullCommand) {
        if (arg == "|") {
            if (currentPart.isEmpty()) {
                throw IllegalArgumentException("Empty command in pipeline")
            }
            commandParts.add(currentPart)
            currentPart = mutableListOf()
        } else {
            currentPart.add(arg)
        }
    }
    
    if (currentPart.isNotEmpty()) {
        commandParts.add(currentPart)
    }
    
    if (commandParts.isEmpty()) {
        throw IllegalArgumentException("No commands in pipeline")
    }
    
    // A single command takes the /usr/bin/env or cmd.exe route. Pipelines start each part directly
    // with ProcessBuilder.
    if (commandParts.size == 1) {
        return prepareSingleCommand(
            shell,
            commandParts[0][0],
            commandParts[0].drop(1).toMutableList(),
            env,
            usesConsole
        )
    }
    
    val processes = mutableListOf<Process>()
    
    var previousOutput: InputStream? = null
    
    commandParts.forEachIndexed { index, cmdArgs ->
        val isLast = index == commandParts.lastIndex
        
        val processBuilder = ProcessBuilder(cmdArgs)
        processBuilder.directory(shell.dir.toFile())
        processBuilder.environment().putAll(env)
        
        if (previousOutput != null) {
            processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)
        }
        
        if (!isLast) {
            processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
            // Nothing reads an earlier stage's stderr, so it goes to the console, as in a shell.
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT)
        } else {
            if (usesConsole) {
                // Stdout goes to the console while stdin stays the pipe from the previous stage.
                // Stderr is piped so the collector can still read it.
                processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
                processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)
            } else {
                processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
                processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)
            }
        }
        
        val process = try {
            processBuilder.start()
        } catch (e: IOException) {
            // The stages already started are stopped, as nothing will read their output.
            processes.forEach { it.destroy() }
            throw e
        }
        processes.add(process)
        
        if (previousOutput != null) {
            val previousOutputLocal = previousOutput!!
            // One copier thread per junction feeds the previous stdout into this stdin. Closing
            // stdin afterwards gives the next command its end of input.
            kotlin.concurrent.thread(name = "Pipeline copier ${index + 1}/${commandParts.size} [${cmdArgs.joinToString(" ")}]") {
                try {
                    previousOutputLocal.transferTo(process.outputStream)
                } finally {
                    process.outputStream.close()
                }
            }
        }
        
        previousOutput = process.inputStream
    }
    
    val future = CompletableFuture<Int>()
    kotlin.concurrent.thread(name = "Pipeline waiter [${commandParts.joinToString(" | ") { it.joinToString(" ") }}]") {
        try {
            var exitCode = 0
            // Waits in order and keeps only the last exit code, so a failure earlier in the
            // pipeline is not reported.
            processes.forEach { process ->
                exitCode = process.waitFor()
            }
            future.complete(exitCode)
        } catch (e: Exception) {
            processes.forEach { it.destroy() }
            future.completeExceptionally(e)
        }
    }
    
    val lastProcess = processes.last()
    val cmd = commandParts.joinToString(" | ") { cmdParts ->
        cmdParts.joinToString(" ") { maybeQuote(it) }
    }
    
    // Only the last process's stderr is exposed.
    return ExecState(
        if (usesConsole) null else lastProcess.inputStream,
        lastProcess.errorStream,
        future,
        {
            processes.forEach { it.destroy() }
        },
        cmd
    )
}

private fun prepareSingleCommand(shell: Shell, command: String, arguments: List<String>, environmentVariables: Map<String, String>, usesConsole: Boolean): ExecState {
    // Make the command look nice: an absolute command is shown relative to the cwd when that is shorter.
    val relPath = Paths.get(command)
    val maybeRelCmd = run {
        val potentiallyRelative = if (relPath.isAbsolute)
            with(shell) { dir / relPath }.let { it.relativeToOrNull(shell.dir) ?: it }
        else null
        // Relative to the cwd is shorter than the raw command line.
        if (potentiallyRelative != null && potentiallyRelative.toString().length < command.length)
            potentiallyRelative.toString()
        else
            Paths.get(command).toString() // Execute anything on the PATH.
    }
    // On POSIX systems, we can use /usr/bin/env to initialize the environment for a specific command super easily.
    val envPath = Paths.get("/usr/bin/env")
    var flagFileToDelete: Path? = null
    val commandLine = when {
        // Running through env means the command is resolved with the PATH from the child's
        // environment, which includes environmentVariables.
        Files.exists(envPath) ->
            listOf("/usr/bin/env", maybeRelCmd) + arguments
        CurrentOperatingSystem.isRunningOnWindows() -> {
            val prefixArgs = listOf(escapeArg(maybeRelCmd))
            val passedToCmd = prefixArgs.toMutableList()
            passedToCmd.addAll(arguments.map { escapeArg(it) })
            val joinedCmdLine = makeCmdLine(passedToCmd).joinToString(" ").length
            // 8191 characters is the longest command line cmd.exe accepts. Past that, arguments
            // move to an @file, which only works if the target understands @file arguments.
            if (joinedCmdLine > 8191) {
                val cmdPath = Paths.get(maybeRelCmd)
                val flagsFile =
                    Files.createTempFile("flags-" + cmdPath.fileName + "-" + abs(Random.nextLong()), ".tmp")
                flagFileToDelete = flagsFile
                shell.write(flagsFile, arguments)
                val flagsString = "@" + flagsFile.toAbsolutePath().toString()
                Logger.warn("Command line would be too long for Windows to process ($joinedCmdLine > 8191), desperately trying to save the day by using flag file $flagsString")
                passedToCmd.clear()
                passedToCmd.addAll(prefixArgs)
                passedToCmd.add(flagsString)
            }
            makeCmdLine(passedToCmd)
        }
        else ->
            listOf(maybeRelCmd) + arguments
    }
    val proc = try {
        val pb = ProcessBuilder(commandLine).directory(shell.dir.toFile())
        pb.environment().putAll(environmentVariables)
        if (usesConsole) {
            pb.inheritIO()
            // Stderr stays piped so it can still be collected.
            pb.redirectError(ProcessBuilder.Redirect.PIPE)
        }
        pb.start()
    } catch (e: IOException) {
        if (e.message?.contains("Permission denied") == true)
            throw IOException("Could not start command line, check that the target binary is +x and if puzzled, check the permissions on jdk/lib/jspawnhelper: ${commandLine.joinToString(" ")}", e)
        throw IOException("Could not start command line: ${commandLine.joinToString(" ")}", e)
    }
    return ExecState(
        if (usesConsole) null else proc.inputStream,
        proc.errorStream,
        proc.onExit().thenApply { p ->
            flagFileToDelete?.let(Files::deleteIfExists)
            p.exitValue()
        },
        proc::destroy,
        commandLine.joinToString(" ") { maybeQuote(it) }
    )
}

private fun prepareInJVMExecution(
    shell: Shell,
    tool: ToolProvider,
    arguments: List<String>,
    command: String,
    usesConsole: Boolean
): ExecState {
    checkForPipelineAttempt(arguments)
    Logger.trace { "Preparing for in JVM execution (uses console = $usesConsole)" }

    // A tool may be within the CWD such as a utility jar. We support relative executable paths that way, but
    // it means we have to adjust the arguments so they also work when the cwd changes.
    val updatedArguments = unrelativizeArguments(shell, arguments)
    if (updatedArguments != arguments)
        Logger.trace { "Replaced relative file paths with absolute: ${updatedArguments.joinToString(" ")}" }

    if (tool is ProgressReport.Trackable) {
        tool.trackProgressWith(shell.progressTracker)
    }
    val thread = ToolProviderThread(tool, updatedArguments, !usesConsole)
    return ExecState(
        if (usesConsole) null else thread.stdOut,
        thread.stdErr,
        thread.exitCodeFuture,
        thread::interrupt,
        "$command ${arguments.joinToString(" ")}"
    ).also {
        thread.start()
    }
}

private fun prepareRemoteExecution(
    shell: Shell,
    sshClientSession: ClientSession,
    arguments: List<String>,
    command: String,
    usesConsole: Boolean,
    extraEnvironmentVariables: Map<String, String>
): ExecState {
    checkForPipelineAttempt(arguments)

    // Absolute path for simplicity.
    val cmdLine = buildString {
        // The local directory path is reused as the remote working directory. Double quotes keep
        // spaces, but the remote shell still expands $ and backticks.
        append("cd \"${shell.dir.toAbsolutePath()}\"; ")
        append(maybeQuote(command))
        arguments.map(::maybeQuote).forEach {
            append(' ')
            append(it)
        }
    }
    // A pty is only requested when output goes to the console.
    var config = if (usesConsole) PtyChannelConfiguration() else null
    if (usesConsole)
        config = PtyChannelConfigurationMutator.setupSensitiveDefaultPtyConfiguration(config)
    Logger.debug { "${(sshClientSession.connectAddress as InetSocketAddress).hostName}\$ ${cmdLine}" }
    Logger.trace {
        buildString {
            if (extraEnvironmentVariables.isNotEmpty()) {
                append("Env vars (requires AcceptEnv in /etc/sshd/config):").append('\n')
                extraEnvironmentVariables.forEach { (t, u) ->
                    append("$t=${u}").append('\n')
                }
            }
        }
    }
    val ec = sshClientSession.createExecChannel(cmdLine, config, extraEnvironmentVariables)
    // TODO: Should we also watch stdin?
    if (usesConsole) {
        val out: PrintStream = System.out
        ec.setOut(object : OutputStream() {
            override fun write(b: Int) {
                out.write(b)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
            }

            override fun flush() {
                out.flush()
            }

            // Closing the channel must not close System.out.
            override fun close() {
                out.flush()
            }
        })
    }
    ec.open().verify()
    val future = CompletableFuture<Int>()
    ec.addCloseFutureListener {
        if (ec.exitSignal != null) {
            Logger.error("Remote command terminated with SIG${ec.exitSignal}: $cmdLine")
            var idx = SubprocessFailed.SIGNAL_NAMES.indexOf(ec.exitSignal)
            // The exit code is 128 plus the signal's 1-based position in SIGNAL_NAMES: position 2
            // gives 130, and an unknown signal gives 129.
            if (idx == -1) idx = 1 else idx++
            future.complete(128 + idx)
        }
        // complete has no effect if a signal already completed the future. A missing exit status
        // becomes -1.
        future.complete(ec.exitStatus ?: -1)
    }
    return ExecState(
        if (usesConsole) null else ec.invertedOut,
        ec.invertedErr,
        future,
        ec::close,
        cmdLine
    )
}

/**
 * Consumes leading NAME=value tokens, splitting at the first '='. "A=1 B=x=y cmd" gives {A=1,
 * B=x=y}, and the arguments then start at "cmd".
 */
fun removeEnvVarsFromCommand(arguments: MutableList<String>): Map<String, String> {
    val env = mutableMapOf<String, String>()
    while (arguments.firstOrNull()?.contains('=') == true) {
        env[arguments.first().substringBefore('=')] = arguments.first().substringAfter('=')
        arguments.removeFirst()
    }
    return env
}

private fun unrelativizeArguments(shell: Shell, arguments: List<String>): List<String> {
    return arguments.map { arg ->
        try {
            val unshelledArg = when {
                arg.isBlank() -> arg
                // For "--out=build/x" the path part is "build/x". Everything after the first '='
                // is kept, so "-x=a=b" yields "a=b".
                arg.startsWith('-') && arg.contains('=') -> arg.split('=').drop(1).joinToString("=")
                arg[0] == '@' -> arg.drop(1)
                else -> arg
            }
            val maybeAbsolutePath = with(shell) { dir / unshelledArg }
            // "./" arguments are made absolute even when missing. Anything else only if it exists
            // relative to the shell directory.
            // An empty path part is no path: it would name the shell directory itself.
            if (unshelledArg.isNotEmpty() && (unshelledArg.startsWith("./") || Files.exists(maybeAbsolutePath)))
                // replace rewrites every occurrence of the path text within the argument.
                arg.replace(unshelledArg, maybeAbsolutePath.normalize().toAbsolutePath().toString())
            else
                arg
        } catch (e: InvalidPathException) {
            // Arg wasn't a path anyway.
            arg
        }
    }
}

private fun findToolProvider(command: String): ToolProvider? = ToolProvider.findFirst(command).orElse(null)

private fun handleCommandOutput(
    line: RunLine,
    processOutput: InputStream,
    handlers: List<HandlerAndSpec>
) {
    // Processors are only built for non-empty handler lists, so this holds for every caller in
    // this file.
    check(handlers.isNotEmpty()) { "Commands that inherit I/O should be never get here."}
    val maybeSingle = handlers.singleOrNull()
    if (maybeSingle != null) {
        maybeSingle.handler(processOutput)
    } else {
        // With several handlers each one gets its own thread and pipe, and every chunk read is
        // copied to each that is still alive.
        val commandName: String = Paths.get(line.args[0]).fileName.toString()
        val handlerThreads = handlers
            .map { pair ->
                OutputHandlerThread(pair.spec, commandName, pair.handler).also { it.start() }
            }
            .toMutableSet()
        try {
            // Copy the output to every handler thread that is still alive.
            val buf = ByteArray(8192)
            while (true) {
                val nRead = processOutput.read(buf)
                if (nRead == -1)
                    break
                val it = handlerThreads.iterator()
                while (it.hasNext()) {
                    val handler = it.next()
                    if (handler.isAlive) {
                        try {
                            handler.writeSide.write(buf, 0, nRead)
                        } catch (e: IOException) {
                            // Happens if the handler's side of the pipe was closed.
                            it.remove()
                            Logger.debug(e, "Took IOException whilst sending data to shell run redirect handler")
                        }
                    } else {
                        it.remove()
                    }
                }
            }
            handlerThreads.forEach {
                // Closing the write side gives each handler end of input. join(0) then waits with
                // no time limit.
                it.writeSide.close()
                it.join(0)
            }
        } finally {
            // Only the fan-out path closes the output here. A single handler receives the stream
            // as it is.
            processOutput.close()
        }
    }
}

private fun copyToPath(input: InputStream, p: Path, opts: Array<StandardOpenOption>): Long {
    // Avoid creating files if there are no contents.
    val pis = PushbackInputStream(input)
    // Peeks one byte so empty output creates no file. With a plain > redirect, an existing file
    // then keeps its old contents instead of being truncated.
    val maybeFirstByte = pis.read()
    if (maybeFirstByte == -1)    // empty stream
        return 0L

    pis.unread(maybeFirstByte)
    return Files.newOutputStream(p, *opts).buffered().use { output ->
        pis.transferTo(output)
    }
}

private fun escapeArg(s: String): String {
    // Quote blank arguments and ones containing spaces.
    return if (s.isBlank() || s.contains(" "))
        "\"$s\""
    else
        s
}

private fun makeCmdLine(list: List<String>): List<String> {
    // The whole list is joined into one string that follows /C as a single argument.
    return listOf("cmd.exe", "/C", list.joinToString(" "))
}
