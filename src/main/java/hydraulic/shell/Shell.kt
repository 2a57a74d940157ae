package hydraulic.shell

import com.github.fge.filesystem.MorePaths
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.shell.impl.execProcessor
import hydraulic.utils.os.OperatingSystemPaths
import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpClient
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.sftp.client.fs.SftpFileSystem
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.provider.ProviderRegistry

/**
 * Run Hydraulic shell commands inside a given [initialWorkingDirectory],
 * optionally over an SSH connection.
 */
class Shell private constructor(initialWorkingDirectory: Path, sshClient: ClientSession?) : AutoCloseable, ProgressReport.Trackable {

    /**
     * If this shell contains a valid SSH connection, this is that client.
     * Null otherwise.
     */
    internal val sshClient: ClientSession? =
            sshClient ?: (initialWorkingDirectory.fileSystem as? SftpFileSystem)?.clientSession

    /**
     * Current level at which the shell should log its output.
     *
     * This is set to [TRACE][Level.TRACE] by default.
     */
    var loggingLevel: Level = Level.TRACE

    /**
     * True by default, the shell module will try to create any directories
     * needed to ensure a path is valid before telling the OS to write to it.
     */
    var autoCreateDirectoriesOnChange = true

    /**
     * Current working directory that commands will
     * execute in by default for this ``Shell`` when spawning a process.
     */
    @get:JvmName("dir") var dir: Path = initialWorkingDirectory.toAbsolutePath()
        private set

    /** How to handle symlinks when encountered in the shell session. By default [FOLLOW_ARGUMENTS][SymlinkFollowing.FOLLOW_ARGUMENTS]. */
    var symLinkFollowing: SymlinkFollowing = SymlinkFollowing.FOLLOW_ARGUMENTS

    /**
     * The tracker progress is reported to.
     * The default value [IgnoreProgress] is a dummy value that does nothing.
     */
    var progressTracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE
        private set

    /** Environment variables of this shell, initially copied from the JVM's own. */
    val ENV: MutableMap<String, String> = HashMap(System.getenv())

    /** PATH environment variable, stored as a list of values. When set it's joined with [File.pathSeparator].*/
    var PATH: List<Path>
        get() = ENV["PATH"]?.split(File.pathSeparatorChar)?.map(Paths::get) ?: emptyList()
        set(value) {
            // An empty list throws IllegalArgumentException instead of leaving PATH empty.
            require(value.isNotEmpty())
            // For example [/usr/bin, /bin] is stored as "/usr/bin:/bin" on Unix.
            ENV["PATH"] = value.joinToString(separator = File.pathSeparator)
        }

    /** Specific options to use when calling the run function on this shell. */
    var runOptions = RunOptions()
        private set

    /** Specific options to use when calling the wget function on this shell. */
    var wgetOptions = WgetOptions()
        private set

    /** Options for the extract function. */
    var extractOptions = ExtractOptions()
        private set
    inner class ExtractOptions {
        /** Remapping applied to the paths of extracted entries, or null to keep them as they are. */
        var remapSpec: RemapSpec? = null

        /** Whether a single root directory of the archive is skipped when extracting. */
        var skipSingleRoot = false

        /**
         * Copies into a fresh instance of the same Shell, so later changes to either copy don't
         * affect the other.
         */
        internal fun duplicate(): ExtractOptions = ExtractOptions().also {
            it.remapSpec = remapSpec
            it.skipSingleRoot = skipSingleRoot
        }
    }

    /** Options for the cp function. */
    var copyOptions = CopyOptions()
        private set
    inner class CopyOptions {
        /** Remaps copied files in the same way as the [extract options][ExtractOptions.remapSpec] do. */
        var remapSpec: RemapSpec? = null

        internal fun duplicate(): CopyOptions = CopyOptions().also {
            it.remapSpec = remapSpec
        }
    }

    /** Options for the diff function. */
    var diffOptions = DiffOptions()
        private set
    inner class DiffOptions {
        /** Lines of context above and below the change. */
        var contextSize = 5

        internal fun duplicate(): DiffOptions = DiffOptions().also {
            it.contextSize = contextSize
        }
    }

    /** Options for the tar functions. */
    var tarOptions = TarOptions()
        private set

    /** Options for the zip functions. */
    var zipOptions = ZipOptions()
        private set
    inner class ZipOptions {
        /** Strength of compression in the algorithm */
        var compressionLevel: CompressionLevel = CompressionLevel.STANDARD

        internal fun duplicate(): ZipOptions = ZipOptions().also {
            it.compressionLevel = compressionLevel
        }
    }

    /** Options for the find functions. */
    var findOptions = FindOptions()
        private set
    inner class FindOptions {
        /** Allow find etc to see hidden files. */
        var includeHidden = false

        /** Include directories by default or not. */
        var includeDirectories = false

        internal fun duplicate(): FindOptions = FindOptions().also {
            it.includeHidden = includeHidden
            it.includeDirectories = includeDirectories
        }
    }

    /** How symlinks are treated, from never following them to always following them. */
    enum class SymlinkFollowing {
        /**
         * Keep these in order from least to most following, because the constants are compared
         * with >= rather than matched one by one.
         */
        NEVER_FOLLOW,
        FOLLOW_ARGUMENTS,
        FOLLOW_EXTERNAL,
        ALWAYS_FOLLOW
    }

    /** The last HTTP client used by this shell. */
    internal var lastHttpClient: HttpClient? = null

    init {
        if (sshClient != null) {
            // This is the constructor parameter, so it only logs when a session was passed in, not
            // when it came from an SftpFileSystem. The remote address is cast to InetSocketAddress
            // to get a host name.
            log("Connected to ${sshClient.username}@${(sshClient.remoteAddress as InetSocketAddress).hostName}")
        }
    }

    private val toDelete = ArrayList<Path>()

    /** Resolves [other] against this path. */
    operator fun Path.div(other: Path): Path = MorePaths.resolve(this, other)

    /** Resolves [other] against this path. */
    operator fun Path.div(other: String): Path = this.resolve(other)

    private fun logAtLevel(level: Level, msg: String, objs: Array<out Any?>) {
        // OFF skips formatting and argument mapping entirely.
        if (level == Level.OFF) return
        // Relative paths are logged resolved against the working directory.
        val args = objs.map { if (it is Path) (if (it.isAbsolute) it.toString() else (dir / it).toString()) else it }.toTypedArray()
        // 3 is the stack depth tinylog uses to find the caller, so adding or removing a wrapper
        // between this and the caller changes which frame is reported.
        loggingProvider.log(3, "SHELL", level, null, loggingFormatter, msg, *args)
    }

    internal fun log(msg: String, vararg objs: Any?) {
        logAtLevel(loggingLevel, msg, objs)
    }

    /**
     * Always TRACE, whatever loggingLevel is set to.
     */
    internal fun logVerbose(msg: String, vararg objs: Any?) {
        logAtLevel(Level.TRACE, msg, objs)
    }

    /**
     * Resolves the given [relative] pathname against [dir], expanding a leading ``~`` to the home directory,
     * and dereferences it according to [symLinkFollowing] if [followSymlinks] is true.
     *
     * * The original working directory isn't modified.
     */
    @JvmOverloads
    fun path(relative: String, followSymlinks: Boolean = true): Path {
        // A blank argument returns dir as it is, without normalizing or following symlinks.
        if (relative.isBlank() ) return dir
        // Forward slashes become the filesystem separator before the ~ check, so "~/src" on
        // Windows reads "~\src" by the time abs[1] is tested.
        val absRel = relative.replace("/", dir.fileSystem.separator).let { abs ->
            if (abs[0] == '~') {
                // Over SSH the home directory is assumed to be /home/<username> rather than looked
                // up on the remote machine.
                val user = if (sshClient!=null) "/home/${sshClient.username}" else OperatingSystemPaths.home.toString()
                when {
                    abs.length == 1 -> user
                    // drop(1) keeps the separator, so "~/src" with home /home/bob gives
                    // "/home/bob/src".
                    abs[1] == '/' || abs[1] == '\\' -> { user + abs.drop(1) }
                    else -> throw IllegalArgumentException("~username syntax to locate named home directories isn't currently supported, sorry.")
                }
            } else abs
        }

        // If absRel is absolute, resolve returns it and dir is ignored. normalize removes "." and
        // ".." segments before any symlink is followed.
        val path = (dir / absRel).normalize()
        if (!followSymlinks) return path
        else return maybeFollowSymlinks(path)

    }

    private fun path(path: Path): Path {
        val maybeNormalized = (if (path.isAbsolute) path else (dir / path)).normalize()
        return maybeFollowSymlinks(maybeNormalized)
    }

    internal fun maybeFollowSymlinks(path: Path): Path {
        var result = path
        // The >= relies on the declaration order of SymlinkFollowing, so every mode except
        // NEVER_FOLLOW follows links here. Chains are followed until the result is no longer a
        // symbolic link, and each target is resolved against the link's own parent directory.
        if (symLinkFollowing >= SymlinkFollowing.FOLLOW_ARGUMENTS) while (Files.isSymbolicLink(result)) {
            val follow = Files.readSymbolicLink(result)
            result = ((result.parent / follow).normalize())
        }
        return result
    }

    /**
     * The user's home directory: System.getProperty("user.home") on the default
     * filesystem, ``/home`` on any other.
     */
    fun getHome(): Path = when {
        // On any other filesystem the absolute "/home" replaces dir when resolved, giving /home on
        // that same filesystem.
        dir.fileSystem == FileSystems.getDefault() -> Paths.get(System.getProperty("user.home"))
        else -> dir / "/home"
    }

    /** Sets the [progressTracker] of this shell and returns the shell. */
    override fun trackProgressWith(tracker: ProgressReport.Tracker): Shell = apply {
        this.progressTracker = tracker
    }

    /** Runs this command line in the shell, handling the given redirect objects. */
    @Throws(SubprocessFailed::class)
    operator fun String.invoke(vararg redirectObjects: Any?): Any? = execProcessor(this@Shell, sshClient, this, *redirectObjects)

    /** Runs the program at this path in the shell, handling the given redirect objects. */
    operator fun Path.invoke(vararg redirectObjects: Any?): Any? = execProcessor(
        this@Shell, sshClient, toAbsolutePath().toString(),
        *redirectObjects
    )

    /**
     * Executes this command and returns its result as [T]: the output as a String,
     * the output lines as a List, the output bytes as a ByteArray, nothing for Unit,
     * or the raw result for Any.
     */
    inline fun <reified T: Any> String.exec(vararg redirectObjects: Any?): T {
        // Matching on the class means List matches whatever element type the caller asks for, so
        // the returned list's element type is not checked. The trimEnd stops trailing whitespace
        // or a newline from separating the appended return redirect from the command.
        return when (T::class) {
            String::class -> {
                "${trimEnd()} >return:string".invoke(*redirectObjects) as T
            }
            List::class -> {
                "${trimEnd()} >return:lines".invoke(*redirectObjects) as T
            }
            ByteArray::class -> {
                "${trimEnd()} >return:bytes".invoke(*redirectObjects) as T
            }
            Unit::class -> {
                // The command's result is discarded and Unit is returned.
                this.invoke(*redirectObjects); Unit as T
            }
            Any::class -> {
                this.invoke(*redirectObjects) as T
            }
            else -> throw IllegalArgumentException("Type argument T must be String, List, ByteArray, Any/Object or Unit.")
        }
    }

    companion object {
        const val FINGERPRINT_METADATA = "fingerprint-metadata"
        const val FINGERPRINT = "fingerprint"

        private val loggingProvider = ProviderRegistry.getLoggingProvider()
        private val loggingFormatter = AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled())

        var fileSummaryLength: Int by intSystemProperty(2048)

        private val recognizedSSHProtocols = arrayOf("ssh", "sshfs", "sftp")

        /** Shared SSH client; server keys are checked against known hosts and unknown ones are rejected. */
        private val sshClient: SshClient by lazy {
            // Lazily created and started on first use, then shared by every Shell.
            SshClient.setUpDefaultClient().apply {
                // A host missing from known hosts is rejected rather than accepted.
                serverKeyVerifier = DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE)
                start()
            }
        }

        var sshConnectTimeoutProperty: Long by longSystemProperty(30L)
    }
}
