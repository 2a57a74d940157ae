package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.patch.Patch
import com.github.fge.filesystem.MoreFiles
import com.github.fge.filesystem.MorePaths
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.withProgress
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.truncate
import hydraulic.kotlin.utils.verifyExists
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.doHTTPRequest
import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import hydraulic.shell.impl.execProcessor
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.tarImpl
import hydraulic.shell.impl.treeImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.shell.impl.whichImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.os.OperatingSystemPaths
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers.ofInputStream
import java.net.http.HttpResponse.BodyHandlers.ofString
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.LinkedList
import java.util.Random
import java.util.SortedSet
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.function.Function
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.fileAttributesViewOrNull
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.isWritable
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.pathString
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.text.Charsets
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshException
import org.apache.sshd.sftp.client.fs.SftpFileSystem
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider
import org.apache.sshd.sftp.client.fs.SftpPath
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * Run Hydraulic shell commands inside a given [initialWorkingDirectory],
 * optionally over an SSH connection.
 *
 * Interface for running commands and interacting with a filesystem, either local or remote using SSH.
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
        /** Do not follow any symlinks at any time, even top-level locations. */
        NEVER_FOLLOW,

        /**
         * Follow symlinks specified in arguments, but do not recurse into
         * any symlinks found in directory structure traversal
         */
        FOLLOW_ARGUMENTS,

        /**
         * Follow all symlinks which point outside of the original content
         * being copied, pointing anywhere outside the source location.
         */
        FOLLOW_EXTERNAL,

        /** Resolve all symbolic links when traversing any files. */
        ALWAYS_FOLLOW,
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

    internal fun path(path: Path, followSymlinks: Boolean = true): Path {
        val maybeNormalized = (if (path.isAbsolute) path else (dir / path)).normalize()
        return if (followSymlinks) maybeFollowSymlinks(maybeNormalized) else maybeNormalized
    }

    internal fun maybeFollowSymlinks(path: Path): Path {
        var result = path
        // The >= relies on the declaration order of SymlinkFollowing, so every mode except
        // NEVER_FOLLOW follows links here. Chains are followed until the result is no longer a
        // symbolic link, or is a link met before, and each target is resolved against the link's
        // own parent directory.
        val seen = HashSet<Path>()
        if (symLinkFollowing >= SymlinkFollowing.FOLLOW_ARGUMENTS) while (Files.isSymbolicLink(result) && seen.add(result)) {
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
    operator fun String.invoke(vararg redirectObjects: Any): Any? = execProcessor(sshClient, this, *redirectObjects)

    /** Runs the program at this path in the shell, handling the given redirect objects. */
    operator fun Path.invoke(vararg redirectObjects: Any): Any? = execProcessor(
        sshClient, (dir / this).toString(),
        *redirectObjects
    )

    /**
     * Executes this command and returns its result as [T]: the output as a String,
     * the output lines as a List, the output bytes as a ByteArray, nothing for Unit,
     * or the raw result for Any.
     */
    inline fun <reified T: Any> String.exec(vararg redirectObjects: Any): T {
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


    /**
     *  Change into directory and perform block, then return to current directory
     */
    fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: () -> T): T {
        // The previous directory is restored in finally, so it comes back even if block throws.
        // The restore skips the existence check and the log line.
        val tmp = dir
        cd(directory, andCreate)
        try {
            return block()
        } finally {
            dir = tmp
        }
    }

    fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: Callable<T>): T {
        val tmp = dir
        cd(directory, andCreate)
        try {
            return block.call()
        } finally {
            dir = tmp
        }
    }

    fun <T> cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange, block: () -> T)
            = cd(path(directory), andCreate, block)

    @JvmOverloads
    fun cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange) = cd0(path(directory), andCreate)

    @JvmOverloads
    fun cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange) = cd0(path(directory), andCreate)

    private fun cd0(p: Path, andCreate: Boolean): Path
            = p.apply {
        // A missing directory is created or raises FileNotFoundException. An existing
        // non-directory fails require with IllegalArgumentException.
        if(!exists()) if(andCreate) createDirectories() else throw FileNotFoundException(p.toString())
        else require(isDirectory())
        log("cd {}", p)
        dir = p
    }

    @JvmOverloads
    fun mktmp(location: Path? = null): Path {
        val path: Path = if(location != null) {
            Files.createTempDirectory(path(location), ".tmp-").toAbsolutePath()
        } else {
            // On a non-default filesystem, Files.createTempDirectory(prefix) would use the default
            // temp location, so the directory is created under that filesystem's root "/tmp"
            // instead.
            val tmpDir: Path? = if(dir.fileSystem == FileSystems.getDefault()) {
                null
            } else {
                val root = dir.root
                root / "tmp"
            }
            val created = if(tmpDir != null) {
                tmpDir.createDirectories()
                Files.createTempDirectory(tmpDir, ".tmp-")
            } else {
                Files.createTempDirectory(".tmp-")
            }
            created.toAbsolutePath()
        }
        // The ".tmp-" prefix hides the directory on Unix-like systems. Windows needs the DOS
        // hidden attribute for the same effect.
        if(CurrentOperatingSystem.isRunningOnWindows()) {
            try {
                Files.setAttribute(path, "dos:hidden", true)
            } catch (e: UnsupportedOperationException) {
                // File system without DOS attributes: leave the directory visible.
            }
        }
        // Every directory created here is recorded in toDelete.
        toDelete.add(path)
        log("mktmp -> {}", path)
        return path
    }

    fun mkdir(target: Path) = path(target).apply { log("mkdir -p {}", this); createDirectories() }
    fun mkdir(target: String) = mkdir(path(target))

    private fun deleteDirectory(root: Path) {
        try {
            parallelWalk(root) { p: Path -> p.deleteIfExists() }
        } catch (e: ExecutionException) {
            // Unwraps the worker failure so rm sees the original exception, such as
            // AccessDeniedException, and can retry.
            throw e.cause!!
        }
    }

    fun rm(path: String) {
        // Each glob match is removed with the Path overload, so matching directories are deleted
        // recursively.
        if(hasGlobChars(path) != null) for(p in ls(path)) rm(p)
        else rm(this.path(path, false))
    }

    fun rm(path: Path) {
        // Resolved without following links, like rm(String), so a symlink is removed as a link.
        @Suppress("NAME_SHADOWING") val path = this.path(path, false)
        log("rm {}", path)
        // NOFOLLOW_LINKS makes a symlink to a directory get removed as a link, without deleting
        // what it points to.
        if(!path.exists(LinkOption.NOFOLLOW_LINKS)) return
        if(path.fileSystem.rootDirectories.contains(path))
            throw IllegalArgumentException("Cowardly refusing to recursively delete the root of the filesystem.")
        if(!path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.delete(path)
            } catch (e: AccessDeniedException) {
                chmod(path, "+w", "")
                Files.delete(path)
            }
            return
        }
        val r = this.path(path)
        try {
            deleteDirectory(r)
        } catch (e: AccessDeniedException) {
            Logger.warn("Setting +w on $path for delete due to AccessDeniedException.")
            chmod(r, "+w", "+w")
            deleteDirectory(r)
        }
    }

    @JvmOverloads
    fun ls(pathStr: String = ".", includeHidden: Boolean = true): List<Path> {
        var list = when(val glob = hasGlobChars(pathStr)) {
            null -> {
                var p = path(pathStr)
                // A plain file lists as itself. A missing path throws instead of returning an
                // empty list.
                if(Files.isDirectory(p)) {
                    p.listDirectoryEntries()
                } else {
                    if(Files.exists(p)) {
                        listOf(p)
                    } else {
                        throw FileNotFoundException(pathStr)
                    }
                }
            }
            //  the last path segment is a glob: list its parent directory matching that pattern
            else -> path(pathStr.removeSuffix(glob)).listDirectoryEntries(glob)
        }.map { it.normalize() }.toMutableList()
        // What counts as hidden depends on the platform: a leading dot on Unix-like systems, the
        // DOS attribute on Windows.
        if(!includeHidden)
            list.removeIf { it.isHidden() }
        log("ls {} -> {}", pathStr, list.map { it.fileName.toString() }.joinToString(" ") { it })
        return list
    }

    fun ls(path: Path, includeHidden: Boolean = true) = ls(path.toString(), includeHidden)

    private fun hasGlobChars(path: String) =  path.split(dir.fileSystem.separator, "/").last().run {
        listOf('*','?','{').firstOrNull { contains(it) }?.let { path.split(dir.fileSystem.separator, "/").last() }
    }

    @JvmOverloads
    fun wget(url: String, to: String? = null)
            = wget(URI(url), path(to ?: ""))

    fun wget(url: URI, to: Path? = null): Path
            = wgetImpl(this, url, path(to ?: this.dir), wgetOptions)
    fun wget(url: URI, to: String): Path
            = wgetImpl(this, url, path(to), wgetOptions)
    fun wget(url: String, to: Path)
            = wgetImpl(this, URI(url), path(to), wgetOptions)

    fun GET(url: URI): HttpResponse<InputStream> = doHTTPRequest(this, url, wgetOptions, ofInputStream())
    fun GET(url: String): HttpResponse<InputStream> = GET(URI(url))

    fun stringGET(url: URI): HttpResponse<String> = doHTTPRequest(this, url, wgetOptions, ofString())
    fun stringGET(url: String): HttpResponse<String> = stringGET(URI(url))

    fun POST(url: URI, body: Any): HttpResponse<InputStream> = doHTTPRequest(this, url, wgetOptions, ofInputStream(), body)
    fun POST(url: String, body: Any): HttpResponse<InputStream> = doHTTPRequest(this, URI(url), wgetOptions, ofInputStream(), body)

    
    fun sha256(file: Path): String = hash(file, "SHA-256")
    fun sha256(file: String): String = sha256(path(file))
    fun hash(path: Path, algorithm: String) = hashImpl(algorithm, this.path(path))
    fun hash(file: String, algorithm: String): String = hash(path(file), algorithm)
    
    /**
     *  Writes a zip of source to destination.
     */
    fun zip(source: Path, destination: Path) = zipImpl(this, path(source), path(destination))
    fun zip(source: String, destination: String) = zipImpl(this, path(source), path(destination))
    fun zip(source: String, destination: Path) = zipImpl(this, path(source), path(destination))
    fun zip(source: Path, destination: String) = zipImpl(this, path(source), path(destination))

  @JvmOverloads
  fun extract(
    file: Path,
    destinationDirectory: Path? = null,
    options: ExtractOptions = extractOptions
  ) {
    extractImpl(path(file), destinationDirectory?.let { path(it) }, options)
  }

  @JvmOverloads
  fun extract(
    file: String,
    destinationDirectory: String? = null,
    options: ExtractOptions = extractOptions
  ) {
    // Both strings are converted with path(). A null destination stays null, and extractImpl then
    // chooses the destination itself.
    extract(
      file = path(file),
      destinationDirectory = destinationDirectory?.let { path(it) },
      options = options
    )
  }

  @JvmOverloads
  fun extract(
    file: Path,
    destinationDirectory: String,
    options: ExtractOptions = extractOptions
  ) {
    extract(
      file = path(file),
      destinationDirectory = path(destinationDirectory),
      options = options
    )
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: Path, destinationDirectory: Path? = null) {
    return extract(file, destinationDirectory)
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: String, destinationDirectory: Path) {
    return extract(path(file), destinationDirectory)
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: String, destinationDirectory: String? = null) {
    return extract(file, destinationDirectory)
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: Path, destinationDirectory: String) {
    return extract(file, destinationDirectory)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: Path, linkLocation: Path) {
    @Suppress("NAME_SHADOWING") val linkLocation = path(linkLocation)
    // replace an existing non-directory at the link location
    if (Files.exists(linkLocation)) {
      // Only a non-directory is removed. If a directory is already at linkLocation, it stays, and
      // createSymbolicLink then fails because the location is taken.
      if (!Files.isDirectory(linkLocation))
        Files.delete(linkLocation)
    }
    log("ln -s $linkContent {}", linkLocation)

    // this may seem like a totally pointless check but this totally breaks windows
    linkLocation.parent.div(linkContent).let {
      // Only Windows rejects a target that does not exist yet. Other systems get the dangling link
      // as asked.
      if (!Files.exists(it) && CurrentOperatingSystem.isRunningOnWindows())
        throw UnsupportedOperationException(
          "Creating symbolic link to non-existent target. " +
              "This is not reliable on Windows, please see API docs of Shell.symLink for more detail.\n" +
              "$linkLocation -> $linkContent"
        )
    }

    Files.createSymbolicLink(linkLocation, linkContent)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: String, linkLocation: String) {
    val linkLocationPath = path(linkLocation)
    // linkContent is parsed with linkLocation's file system rather than passed through path(), so
    // the target text is stored in the link exactly as given, and a relative target stays relative
    // to the link.
    val linkContentPath = linkLocationPath.fileSystem.getPath(linkContent)
    symLink(linkContentPath, linkLocationPath)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: String, linkLocation: Path) {
    val linkLocationPath = path(linkLocation)
    val linkContentPath = linkLocationPath.fileSystem.getPath(linkContent)
    symLink(linkContentPath, linkLocationPath)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: Path, linkLocation: String) {
    symLink(linkContent, path(linkLocation))
  }

  /** Hard link a file, falling back to a copy (with a notice) if creating a hard link isn't possible */
  private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
    // createLink fails if linkLocation exists, so the old entry is deleted first. If the link and
    // the copy both fail, that old entry is already gone.
    Files.deleteIfExists(linkLocation)
    try {
      Files.createLink(linkLocation, linkTarget)
    } catch (e: FileSystemException) {
      log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
      Files.copy(linkTarget, linkLocation)
    }
  }

  private fun hardLinkImpl(source: Path, target: Path) {
    log("ln -R {} {}", source, target)

    // Files.exists follows links, so a dangling symlink as source fails here with
    // IllegalArgumentException.
    require(Files.exists(source))
    // Creating a missing target makes a directory source always take the tree branch below.
    if (Files.isDirectory(source) && Files.notExists(target)) {
      Files.createDirectories(target)
    }
    if (Files.isDirectory(source) && Files.isDirectory(target)) {
      // Each file creates its own parent directories below, so linking a file does not depend on
      // its directory entry having been handled first.
      parallelWalk(source) { path ->

        // files and symlinks are linked here; directories are recreated below
        if (path != source && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
          // not a directory, or a symlink. Get the relative path and attach it to the target
          val linkPath = target / path.relativeTo(source)
          // make link's parents
          linkPath.parent.createDirectories()

          // create the link
          if (Files.isSymbolicLink(path)) {
            // replace whatever is at the link location with a copy of the symlink
            Files.deleteIfExists(linkPath)
            try {
              // The link's raw target text is copied, so a relative symlink points relative to its
              // new location, not back into the source tree.
              linkPath.createSymbolicLinkPointingTo(Files.readSymbolicLink(path))
            } catch (e: FileSystemException) {
              // The failure is rethrown with a platform-specific hint, and that message replaces
              // the original one.
              throw if (CurrentOperatingSystem.isRunningOnWindows())
                FileSystemException(
                  linkPath.toString(), linkPath.toString(),
                  "Couldn't create symlink: make sure you enabled Windows developer mode from the Settings app, " +
                      "and aren't targeting an unusual filing system like a cross-VM mount."
                )
              else
                FileSystemException(
                  linkPath.toString(), linkPath.toString(),
                  "Couldn't create symlink: are you targeting an unusual filing system that doesn't support " +
                      "symlinks?"
                )
            }
          } else {
            // make link
            hardLinkOrCopy(linkPath, path)
          }
          // done with this entry
          return@parallelWalk
        }

        // must be a directory
        check(Files.isDirectory(path))

        // create the matching directory
        (target / path.relativeTo(source)).createDirectories()
      }
    } else if (Files.isRegularFile(source) && (!Files.isDirectory(target) || Files.notExists(target))) {
      // target isn't a directory, so link directly to it
      hardLinkOrCopy(target, source)
    } else if (Files.isRegularFile(source) && Files.isDirectory(target)) {
      // target is a folder, so create a link with the same name as the source
      hardLinkOrCopy(target / source.fileName, source)
    } else {
      // Reached when a directory source meets an existing non-directory target, or when the source
      // is neither a regular file nor a directory.
      error("Bad combination of source/dest types: source ${if (Files.isDirectory(source)) "is a directory" else "is a file"}, target ${if (Files.isDirectory(target)) "is a directory" else "is a file"}")
    }

  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: Path, destination: Path) {
    // Both arguments go through path() like the String overloads, so Path and String callers get
    // the same resolution.
    this.hardLinkImpl(path(source), path(destination))
  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: String, destination: String) {
    this.hardLinkImpl(path(source), path(destination))
  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: String, destination: Path) {
    this.hardLinkImpl(path(source), path(destination))
  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: Path, destination: String) {
    this.hardLinkImpl(source = path(source), target = path(destination))
  }

  /**
   * Link all the files from the source directory into the current shell working directory, or link a single file to the current directory.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently
   * existing directory, the file with its ORIGINAL filename will be copied to that directory.
   *
   * @param source source file or folder
   */
  fun hardLink(source: String) {
    // The shell's working directory is the destination. If it is an existing directory, a single
    // file is linked into it under its original name.
    this.hardLinkImpl(path(source), dir)
  }

  /**
   * Link all the files from the source directory into the current shell working directory, or link a single file to the current directory.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently
   * existing directory, the file with its ORIGINAL filename will be copied to that directory.
   *
   * @param source source file or folder
   */
  fun hardLink(source: Path) {
    this.hardLinkImpl(source = path(source), target = dir)
  }

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: Path, to: Path): Path = mv0(path(from), path(to))

  /**
   * `mv` algorithm:
   * if [to] is not an existing directory, a plain move replacing [to] is tried first.
   * Otherwise a single file is moved into [to], and a directory tree is merged into [to]
   * entry by entry, deleting the emptied source directories.
   */
  private fun mv0(from: Path, to: Path): Path {
    log("mv {} {}", from, to)

    // isDirectory follows links, so a symlink to a directory counts as a directory, and from is
    // merged into its target.
    val toMustBeDir = to.exists() && Files.isDirectory(to)
    if (!toMustBeDir) {
      // try a simple move, may fail if the target is a non-empty directory
      try {
        // REPLACE_EXISTING replaces a file or an empty directory at to. A non-empty directory
        // raises DirectoryNotEmptyException and falls through to the merge.
        return Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
      } catch (e: DirectoryNotEmptyException) {
        // fall through to a merge move
      }
    }

    // to must be a directory!
    check(Files.isDirectory(to))

    // a single file is moved into the directory
    if (Files.isRegularFile(from)) {
      // The file keeps its own name inside the directory and replaces any existing entry of that
      // name.
      return Files.move(
        /* source = */ from,
        /* target = */ to / from.fileName,
        /* ...options = */ StandardCopyOption.REPLACE_EXISTING
      )
    }

    // source is directory
    parallelWalk(from) { path ->
      val toPath = path.relativeTo(from)
      // An empty relative path is from itself. The code relies on it being visited after all its
      // contents, when it should be empty.
      if (toPath.toString().isNotEmpty()) {
        val target = to / toPath
        // merge the file/directory into the destination path
        if (path.isDirectory() && !Files.isSymbolicLink(path)) {
          // if it's a directory, it must be an empty directory, because all non-empty ones would have been traversed
          // by this point (due to walk order). Thus we can delete all empty directories, or find an easy conflict.
          if (path.listDirectoryEntries().isNotEmpty()) {
            // A directory that still has entries here means it was reached before its contents.
            // The tree dump shows what was left.
            throw IllegalStateException(
              "Path not empty during merge move: $path:\n"
                  + tree(path)
            )
          } else {
            // remove empty directory (disregarding permissions, metadata etc.)
            Files.delete(path)
          }
        } else {
          // transfer the file/symlink into the to tree
          target.parent.createDirectories()
          // Files.move moves a symlink itself rather than what it points to, and it overwrites a
          // clashing entry in the destination.
          Files.move(path, target, StandardCopyOption.REPLACE_EXISTING)
        }
      } else {
        // get rid of the directory if it's empty
        try {
          Files.delete(path)
        } catch (e: DirectoryNotEmptyException) {
          throw IllegalStateException(
            "Directory not empty: $path\n"
                + tree(path),
            e
          )
        }
      }
    }

    // The merge paths return the destination directory, while the plain and single-file moves
    // return the moved item's new path.
    return to
  }

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: String, to: String): Path = mv(path(from), path(to))

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: Path, to: String): Path {
    return mv(from, path(to))
  }

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: String, to: Path): Path {
    return mv(path(from), to)
  }

  fun cp(source: Path, dest: Path) {
    // copyOptions.remapSpec is read at call time, so the current copy options apply. Extract
    // options have no effect here.
    cpImpl(
      source = path(source),
      destination = path(dest),
      prepareMessage = "Preparing to copy file tree",
      copyingMessage = "Copying %d file(s)",
      remapSpec = copyOptions.remapSpec,
      forceDestDirectory = false
    )
  }

  /**
   * A trailing separator marks the destination as a directory even if it does not exist yet, for
   * example "out/" or, on Windows, "out\". A Path cannot carry this hint, so the Path overload
   * always passes false.
   */
  fun cp(source: String, dest: String) = cp(path(source), dest)


	class TextNotFoundException(
		val searchingFor: String,
		val inFile: Path,
	) : Exception("Couldn't find a match in $inFile for $searchingFor")

	/**
	 * Copy; a [dest] ending in a separator is treated as a directory
	 */
	fun cp(source: Path, dest: String) {
		/**
		 * Accepts '/' as well as the platform separator, so "out/" marks a directory on Windows
		 * too.
		 */
		val destIsDir = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
		cpImpl(
			path(source),
			path(dest),
			"Preparing to copy file tree",
			"Copying %d file(s)",
			copyOptions.remapSpec,
			destIsDir,
		)
	}

	/**
	 * Resolves [source] relative to the working directory
	 */
	fun cp(source: String, dest: Path) = cp(path(source), dest)

	/**
	 * Packs the [source] tree into the tar file [destination].
	 */
	fun tar(source: Path, destination: Path): Path = tarImpl(path(destination), path(source), tarOptions)

	/**
	 * Resolves string paths relative to the working directory
	 */
	fun tar(source: String, destination: String): Path = tar(path(source), path(destination))

	fun tar(source: Path, destination: String): Path = tar(path(source), path(destination))

	fun tar(source: String, destination: Path): Path = tar(path(source), path(destination))

	/**
	 * Archives the [source] tree into [destinationFile].
	 */
	fun archive(source: Path, destinationFile: Path) = archiveImpl(path(source), path(destinationFile))

	fun archive(source: String, destinationFile: String) = archive(path(source), path(destinationFile))

	fun archive(source: Path, destinationFile: String) = archive(source, path(destinationFile))

	fun archive(source: String, destinationFile: Path) = archive(path(source), destinationFile)

	fun read(path: Path): String = path(path).readText()

	fun read(path: String): String = path(path).readText()

	fun readLines(path: Path): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)

	fun readLines(path: String): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)

	fun write(to: Path, text: String): Path {
		// Appends a newline only when missing, so "a" is written as "a\n" and "a\n" is left
		// unchanged.
		val t = text + if (!text.endsWith("\n")) "\n" else ""
		val path = write(path(to), t.toByteArray(Charsets.UTF_8))
		log("Written to $path\n${text.truncate(fileSummaryLength, "… (truncated)")}")
		return path
	}

	fun write(to: String, text: String) = write(path(to), text)

	fun write(to: Path, lines: Iterable<Any?>) = write(path(to), lines.joinToLines())

	fun write(to: String, lines: Iterable<Any?>) = write(path(to), lines.joinToLines())

	@Throws(IOException::class)
	fun write(to: String, data: ByteArray) = write(path(to), data)

	@Throws(IOException::class)
	fun write(to: Path, data: ByteArray): Path {
		@Suppress("NAME_SHADOWING") val to = path(to)
		if (!to.parent.isDirectory()) to.parent.createDirectories()

		if (to.exists() && !to.isWritable()) throw IOException("$to is not writable.")

		// The mode is read before the replace, because the moved-in temp file carries its own
		// default permissions and the old mode is otherwise lost.
		val permissions = if (to.exists()) to.getPosixModeOrNull(followSymLinks = this.symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW) else null
		// The temp file sits beside the target so the move below is a rename within one directory.
		// The random suffix keeps concurrent writers from sharing a temp name.
		val temp = to.parent / ".tmp-${abs(Random().nextLong())}"
		try {
			FileChannel.open(temp, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { c ->
				c.write(ByteBuffer.wrap(data))
			}
			temp.moveTo(to, StandardCopyOption.REPLACE_EXISTING)

			if (permissions != null) {
				chmod(to, permissions, emptySet())
			}

			// Dot-prefixed names are marked hidden where the file system offers DOS attributes.
			// Elsewhere the view is null and nothing happens.
			if (to.fileName.toString()[0] == '.') {
				val a = to.fileAttributesViewOrNull<DosFileAttributeView>()
				if (a != null) {
					a.setHidden(true)
				}
			}
		} finally {
			// After a successful move the temp file is gone and this does nothing. It only cleans
			// up when the write or the move threw.
			temp.deleteIfExists()
		}
		return to
	}

	/**
	 * Ensures that the entire lambda [block] is executed under the lock (inefficiently)
	 */
	fun edit(
		textFile: Path,
		charset: Charset = Charset.defaultCharset(),
		block: (StringBuilder) -> Unit,
	) {
		FileChannel.open(path(textFile), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { channel ->
			if (channel.size() > 2L * 1024 * 1024 * 1024) throw IOException("File too large to edit: $textFile")
			// The lock spans the read, the block, the truncate and the write, so no other locking
			// writer sees a half-edited file.
			channel.lock().use {
				// The whole file is read, then decoded once, so no multi-byte character is split.
				val b = StringBuilder(String(Channels.newInputStream(channel).readAllBytes(), charset))
				block(b)
				// Truncating also moves the channel position from end-of-file back to 0, so the
				// write starts at the beginning.
				channel.truncate(0)
				val s = b.toString()
				channel.write(ByteBuffer.wrap(s.toByteArray(charset)))
			}
		}
	}

	fun edit(textFile: String, charset: String = "UTF-8", block: (StringBuilder) -> Unit) =
		edit(path(textFile), Charset.forName(charset), block)

	@JvmOverloads
	fun edit(textFile: String, charset: String = "UTF-8", block: Consumer<StringBuilder>) =
		edit(path(textFile), Charset.forName(charset), block::accept)

	@Throws(TextNotFoundException::class)
	fun sed(
		textFile: Path,
		regex: Regex,
		charset: Charset = Charsets.UTF_8,
		mustMatch: Boolean = true,
		editBlock: (MatchResult) -> String,
	) {
		var found = false
		edit(textFile, charset) {
			// sub runs first so it is always evaluated. Once set, found stays true.
			found = regex.sub(it, editBlock) || found
		}
		// Thrown only after edit has written the text back, so the file has already been
		// rewritten.
		if (mustMatch && !found) throw TextNotFoundException(regex.toString(), textFile)
	}

	/**
	 * MULTILINE makes ^ and $ match at each line rather than only at the ends of the file.
	 */
	@Throws(TextNotFoundException::class)
	fun sed(
		textFile: String,
		regex: String,
		charset: String = "UTF-8",
		mustMatch: Boolean = true,
		editBlock: (MatchResult) -> String,
	) = sed(path(textFile), Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), mustMatch, editBlock)

	@Throws(TextNotFoundException::class)
	fun sed(
		textFile: Path,
		regex: String,
		charset: String = "UTF-8",
		mustMatch: Boolean,
		editBlock: (MatchResult) -> String,
	) = sed(textFile, Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), mustMatch, editBlock)

	/**
	 * Does not lazily calculate the disk-usage
	 */
	@JvmOverloads
	fun du(
		path: Path = dir,
		predicate: Function<Path, Boolean>? = null,
		hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE,
	): Long {
		val p = path(path)
		val isFile = p.isRegularFile()
		// A regular file returns its size directly, without applying the predicate or the
		// hard-link mode.
		if (isFile) return p.fileSize()
		// Throws IllegalStateException for a path that is neither a regular file nor a directory,
		// such as one that doesn't exist.
		check(p.isDirectory())
		log("du {}", p)
		return Files.walk(p).use { w ->
			val hardLinkSet = LongHashSet()
			val canUseHardLinks = AtomicBoolean(true)
			w.mapToLong { sizeOfEntry(hardLinkMode, canUseHardLinks, hardLinkSet, predicate, it) }.sum()
		}
	}


    /**
     * Produces optional text that is added to the nodes of a [tree].
     */
    fun interface TreeAnnotator {
        /**
         * Produce additional information about something for a tree node.
         */
        fun annotate(path: Path): String?

        /**
         * Combine this annotator with another to make an annotator that will try this one first, then try the other.
         */
        infix fun or(other: TreeAnnotator): TreeAnnotator = TreeAnnotator {
            // The first non-null result wins. An empty string counts as a result and stops the
            // fallback to other.
            this.annotate(it) ?: other.annotate(it)
        }
    }

    /**
     * Never produces an annotation.
     */
    private object NothingTreeAnnotator : TreeAnnotator {
        override fun annotate(path: Path): String? = null
    }

    /**
     * Disk usage. Returns the number of bytes that the files and/or directories at [path] take on disk.
     *
     * @param predicate Optional filter for the files to count.
     * @param hardLinkMode How hard linked files are counted.
     */
    @JvmOverloads
    fun du(
        path: String,
        predicate: Function<Path, Boolean>? = null,
        hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE
    ) = du(path(path), predicate, hardLinkMode)

    /**
     * Change the file mode.
     *
     * This uses Unix/POSIX file/directory permissions in their text form, like `rwxr-xr-x`.
     *
     * @param path The file or directory to modify.
     * @param fileMode The permissions for files.
     * @param dirMode The permissions for directories.
     * @param recursive Whether everything under a directory is changed as well. Follows [symLinkFollowing].
     */
    @JvmOverloads
    fun chmod(
        path: Path,
        fileMode: String,
        dirMode: String = "",
        recursive: Boolean = true
    ): Unit = chmodImpl(this.path(path), fileMode, dirMode, recursive)

    /**
     * [chmod] but using paths.
     *
     * @see chmod
     */
    @JvmOverloads
    fun chmod(
        path: String,
        fileMode: String,
        dirMode: String = "",
        recursive: Boolean = true
    ): Unit = chmodImpl(path(path), fileMode, dirMode, recursive)

    /**
     * [chmod] but using the Java form of POSIX permissions.
     *
     * @see chmod
     */
    @JvmOverloads
    fun chmod(
        path: String,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true
    ): Unit = chmodImpl(
        path(path),
        PosixFilePermissions.toString(fileMode),
        PosixFilePermissions.toString(dirMode),
        recursive
    )

    /**
     * [chmod] but using the Java form of POSIX permissions.
     *
     * @see chmod
     */
    @JvmOverloads
    fun chmod(
        path: Path,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true
    ): Unit = chmodImpl(
        this.path(path),
        PosixFilePermissions.toString(fileMode),
        PosixFilePermissions.toString(dirMode),
        recursive
    )

    /**
     * This lets code in a Shell scope write path.permissions. The read still obeys this shell's
     * symLinkFollowing setting at the time of the call.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline val Path.permissions: Set<PosixFilePermission> get() = permissions(this)

    @Suppress("NOTHING_TO_INLINE")
    inline val Path.permissionsAsString: String get() = permissionsAsString(this)

    /**
     * Returns the POSIX permissions of [path].
     * Symbolic links are followed unless [symLinkFollowing] is [SymlinkFollowing.NEVER_FOLLOW].
     */
    fun permissions(path: Path): Set<PosixFilePermission> =
        this.path(path).getPosixMode(symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)

    /**
     * Returns the POSIX permissions of [path] as text,
     * like the `rw-r--r--` squiggle in `ls` output.
     */
    fun permissionsAsString(path: Path): String =
        permissions(path).let { PosixFilePermissions.toString(it) }

    /**
     * See [permissions]
     */
    fun permissions(path: String): Set<PosixFilePermission> = permissions(path(path))

    /**
     * See [permissionsAsString]
     */
    fun permissionsAsString(path: String): String = permissionsAsString(path(path))

    /**
     * Does nothing. Produces no annotations.
     */
    fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator

    /**
     * Annotates paths with their POSIX attributes.
     */
    fun annotateWithPosix(): TreeAnnotator = PosixTreeAnnotator

    /**
     * Annotates paths with their metadata.
     */
    fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator

    /**
     * Adds content hashes of regular files, using the library's built-in fingerprint.
     */
    fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes(FINGERPRINT)

    /**
     * Adds content hashes of regular files.
     *
     * @param hashAlgorithm [java.security.MessageDigest.getInstance] algorithm name. `fingerprint` uses the one that's built-in for this library.
     */
    @JvmOverloads
    fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator = HashAnnotator(hashAlgorithm)

    /**
     * Combine several annotators into one that will ask them all for an annotation,
     * and join the results together in order with [separator].
     */
    fun combineAnnotators(vararg annotators: TreeAnnotator, separator: String = " "): TreeAnnotator =
        TreeAnnotator { path ->
            annotators.mapNotNull { it.annotate(path) }.joinToString(separator)
        }

    /**
     * Print a visual hierarchy of directories and files.
     *
     * @param root The directory at the root of the tree.
     * @param color Whether to highlight the files using colors. Only intended for terminal screen output.
     * @param annotator Optional annotator to return text that will be added to nodes of the tree.
     *
     * @return A text representation of the tree.
     */
    @JvmOverloads
    fun tree(root: Path = this.dir, color: Boolean = false, annotator: TreeAnnotator? = null): String =
        treeImpl(path(root), annotator, color)

    /**
     * See [tree].
     */
    @JvmOverloads
    fun tree(path: String, color: Boolean = false, annotator: TreeAnnotator? = null): String =
        tree(path(path), color, annotator)

    /**
     * Marks persist the letters 'm' and 'c', not ordinals. Reordering these constants does not
     * invalidate stored marks, but adding one needs a letter in calculateMark and a case in
     * modifiedSinceMark.
     */
    enum class MarkType {
        METADATA,
        CONTENT,
    }

    /**
     * Mark a tree with its current state, stored in the `mark.<name>` extended attribute of [path].
     *
     * [MarkType.METADATA] marks are computed from the metadata of the files in the tree, [MarkType.CONTENT]
     * marks from fingerprints of their contents.
     *
     * @see modifiedSinceMark
     */
    fun mark(
        path: Path,
        name: String,
        markType: MarkType,
    ) {
        val mark = calculateMark(path, markType)

        log("Marking $path: $name = $mark")

        xattr(path, "mark.$name", mark)
    }

    /**
     * Shared between [modifiedSinceMark] and [mark]
     *
     * @see modifiedSinceMark
     */
    private fun calculateMark(
        path: Path,
        markType: MarkType
    ): String {
            // The mark is a fingerprint of the whole rendered tree text. Renaming, adding or
            // removing an entry changes it even when no annotation changes.
            val annotator: TreeAnnotator = when (markType) {
                MarkType.METADATA -> MetadataTreeAnnotator
                MarkType.CONTENT -> HashAnnotator(FINGERPRINT)
            }

            // Directories themselves get no annotation, only what they contain.
            val value = fingerprint(
                tree(path, annotator = TreeAnnotator {
                    // Only real directories are skipped. Files.isDirectory follows links, so the
                    // isSymbolicLink check keeps a symlink to a directory annotated like any other
                    // entry.
                    if (!Files.isSymbolicLink(it) && Files.isDirectory(it)) {
                        null
                    } else annotator.annotate(it)
                })
            )

            val mark = when (markType) {
                MarkType.METADATA -> 'm'
                MarkType.CONTENT -> 'c'
            }

        // The stored format is "<type letter>;<fingerprint>", for example "c;<value>".
        // modifiedSinceMark reads the letter before the first ';' to pick the same MarkType when
        // it recomputes.
        return "$mark;$value"
    }

    /**
     * See [mark].
     */
    fun mark(
        path: String,
        name: String,
        markType: MarkType,
    ) {
        mark(path(path), name, markType)
    }

    /**
     * Queries to see if a mark of the specified name has been applied to a tree
     *
     * @see mark
     */
    fun marked(path: Path, name: String): Boolean = xattr(path, "mark.$name") != null

    /**
     * Queries to see if a mark of the specified name has been applied to a tree
     *
     * @see mark
     */
    fun marked(path: String, name: String): Boolean = marked(path(path), name)

    /**
     * A mark with the specified name was not found.
     * @see marked
     */
    class NoSuchMarkException(
        val name: String,
        val path: Path,
    ) : RuntimeException("No mark with the name '$name' was found on $path")

    /**
     * Checks to see if the current state of a path has changed since a mark was taken on it.
     *
     * @param path The thing to scan.
     * @param name The name of the mark.
     * @param update Whether to store the new mark if it differs.
     * @return true if there are any differences, otherwise false.
     * @throws NoSuchMarkException if no such mark exists
     * @see mark
     */
    fun modifiedSinceMark(
        path: Path,
        name: String,
        update: Boolean,
    ): Boolean {
        val key = "mark.$name"

        // A missing mark throws rather than counting as modified, so callers must mark first or
        // check marked().
        val existingMark = xattr(path, key) ?: throw NoSuchMarkException(name, path)
        // If the stored value has no ';', split returns the whole string. Anything other than
        // exactly "m" or "c" then fails below.
        val typeString = existingMark.split(';')[0]

        val type = when (typeString) {
            "m" -> MarkType.METADATA
            "c" -> MarkType.CONTENT
            else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $existingMark")
        }

        // The mark is recomputed with the stored type, so a metadata mark is never compared
        // against a content fingerprint.
        val newMark = calculateMark(path, type)

        // The full strings are compared, type letter included.
        val changed = newMark != existingMark

        // The attribute is rewritten only when the mark differs and update is set. An unchanged
        // tree leaves the stored mark untouched.
        if (changed && update) {
            xattr(path, key, newMark)
        }

        return changed
    }

    /**
     * See notes of [modifiedSinceMark]
     */
    fun modifiedSinceMark(
        path: String,
        name: String,
        update: Boolean,
    ): Boolean = modifiedSinceMark(path(path), name, update)

    /**
     * Find files that match a glob or regex pattern, as understood by [java.nio.file.FileSystem.getPathMatcher].
     * Patterns without a `glob:` or `regex:` prefix are treated as globs.
     *
     * @param pattern A pattern to match. Path separators should be `/`.
     * @param root The working directory to be scanned. Path separators in [pattern] will be replaced using `\\` if the file system uses `\` as separator.
     * @param includeHidden Whether hidden files will be returned.
     * @param includeDirectories Whether the directories between [root] and matching files are returned as well.
     *
     * @return An ordered set of paths matching the pattern.
     */
    @JvmOverloads
    fun find(
        pattern: String,
        root: Path = this.dir,
        includeHidden: Boolean = findOptions.includeHidden,
        includeDirectories: Boolean = findOptions.includeDirectories,
    ): SortedSet<Path> {
        val fullRoot = path(root)

        // A concurrent skip-list set accepts adds from the walk callback without extra locking,
        // keeps paths sorted, and drops duplicates. Duplicates happen when several matches share
        // parent directories. The set is returned as the SortedSet itself.
        val results = ConcurrentSkipListSet<Path>()

        val pattern = if (dir.fileSystem.separator == "\\") {
            pattern.replace("/", """\\""")
        } else {
            pattern
        }

        // A pattern without a "glob:" or "regex:" prefix is treated as a glob. A regex pattern is
        // also altered by the separator replacement above.
        val matcher = fullRoot.fileSystem.getPathMatcher(
            if (pattern.startsWith("glob:") || pattern.startsWith("regex:")) pattern
            else "glob:$pattern"
        )

        parallelWalk(fullRoot) { file ->
            matchesFind(includeHidden, includeDirectories, fullRoot, matcher, results, file)
            if (file in results) {
                if (includeDirectories) {
                    // This walks upward from the match and stops before fullRoot, so the root
                    // itself is never added. For root /a and a match /a/b/c/f.txt, it adds /a/b/c
                    // and /a/b.
                    var traversal = file.parent
                    while (traversal != null && traversal != fullRoot) {
                        results.add(traversal)

                        traversal = traversal.parent
                    }
                }
            }
        }

        return results
    }

    /**
     * Like find, but returns paths relative to [root] that use "/" as path separator.
     *
     * @param pattern A pattern to match. Path separators should be `/`.
     * @param root The working directory to be scanned.
     *
     * @return An ordered list of relative paths matching the pattern.
     */
    @JvmOverloads
    fun findAsStringPaths(
        pattern: String,
        root: String = ".",
    ): List<String> {
        val root = path(root)

        // The results keep find's sorted order. Separators are rewritten to "/", so on a backslash
        // file system a match prints as "a/b.txt".
        return find(
            pattern = pattern,
            root = root,
        )
            .map { it.relativeTo(root).pathString.replace(root.fileSystem.separator, "/") }
    }

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        old: Path,
        new: Path,
        contextSize: Int = diffOptions.contextSize
    ): String {
        // Both files are read fully into memory as UTF-8. Invalid bytes make readAllLines throw.
        // Line terminators are stripped, so files that differ only in CRLF versus LF line endings
        // produce no hunks.
        val oldLines = Files.readAllLines(path(old), Charsets.UTF_8)
        val newLines = Files.readAllLines(path(new), Charsets.UTF_8)

        val patch: Patch<String> = DiffUtils.diff(oldLines, newLines)

        // Headers carry only the file names, not their directories. contextSize sets how many
        // unchanged lines surround each hunk.
        return UnifiedDiffUtils.generateUnifiedDiff(
            old.fileName.toString(),
            new.fileName.toString(),
            oldLines,
            patch,
            contextSize
        )
            .joinToLines()
    }

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        oldPath: String,
        newPath: String,
        contextSize: Int = diffOptions.contextSize
    ): String = diff(path(oldPath), path(newPath), contextSize)

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        oldPath: String,
        newPath: Path,
        contextSize: Int = diffOptions.contextSize
    ): String = diff(path(oldPath), newPath, contextSize)

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        oldPath: Path,
        newPath: String,
        contextSize: Int = diffOptions.contextSize
    ): String = diff(oldPath, path(newPath), contextSize)


    @JvmOverloads
    fun diffStrings(old: String, new: String, contextSize: Int = diffOptions.contextSize): String {
        val patch = DiffUtils.diff(old, new, null)
        // The header labels are always "old" and "new". The context size defaults to
        // diffOptions.contextSize.
        return UnifiedDiffUtils.generateUnifiedDiff("old", "new", old.splitToLineList(), patch, contextSize).joinToLines()
    }

    @JvmOverloads
    fun patch(old: Path, patchFile: Path, new: Path = old) {
        // The patched text is built in full before anything is written, so the default new = old
        // patches the file in place.
        path(new).writeText(patch(old, patchFile))
    }

    fun patch(old: Path, patchFile: Path): String {
        val patch = UnifiedDiffUtils.parseUnifiedDiff(Files.readAllLines(path(patchFile), Charsets.UTF_8))
        return DiffUtils.patch(Files.readAllLines(path(old), Charsets.UTF_8), patch)!!.joinToLines()
    }

    @JvmOverloads
    fun patch(oldPath: String, patchFile: String, newPath: String = oldPath) {
        patch(path(oldPath), path(patchFile), path(newPath))
    }

    fun touch(path: Path): Path {
        return touchImpl(this.path(path))
    }

    fun touch(path: String): Path {
        return touchImpl(this.path(path))
    }

    private fun touchImpl(path: Path): Path {
        // The parent directory is created only when the file is missing, so touching a path in a
        // new directory works.
        if (!exists(path)) {
            mkdir(path.parent)
        }

        return MoreFiles.touch(path)
    }

    /**
     * Writes (or deletes, if [value] is null) a user-defined extended attribute of [path].
     */
    fun xattr(path: Path, name: String, value: String?) {
        val p = this.path(path)
        val view = p.fileAttributesView<UserDefinedFileAttributeView>()

        if (value == null) {
            log("xattr {} delete $name", p, name)
            view.delete(name)
        } else {
            // Kotlin's toByteArray() defaults to UTF-8, which matches the UTF-8 decoding in the
            // reader below.
            val written = ByteBuffer.wrap(value.toByteArray())
            log("xattr {} $name=$value", p, name)
            view.write(name, written)
        }
    }

    fun xattrs(path: Path): List<String> {
      return  this.path(path).fileAttributesView<UserDefinedFileAttributeView>()
            .list()
    }

    fun xattr(path: Path, name: String): String? {
        return this.path(path).fileAttributesView<UserDefinedFileAttributeView>()
        .run {
                try {
                    val size = size(name)
                    val attrValueBuf = ByteBuffer.allocate(size)
                    read(name, attrValueBuf)
                    // Flip so that decoding covers exactly the bytes just read, from position
                    // zero.
                    attrValueBuf.flip()
                    Charsets.UTF_8.decode(attrValueBuf).toString()
                } catch (e: IllegalArgumentException) {
                    // An attribute that is not set shows up as an IllegalArgumentException with
                    // this message, so it maps to null. Any other IllegalArgumentException is
                    // rethrown.
                    if ("is not set" in (e.message ?: "")) {
                        null
                    } else {
                        throw e
                    }
                } catch (e: FileSystemException) {
                    // A filesystem error means "absent" only when the name is missing from the
                    // attribute list. If the attribute is listed, the error is real and is
                    // rethrown.
                    if (name !in xattrs(path)) {
                        null
                    } else {
                        throw e
                    }
                }
            }
    }

    fun xattr(path: String, name: String, value: String?) {
        xattr(this.path(path), name, value)
    }

    fun xattr(path: String, name: String) = xattr(this.path(path), name)

    fun xattrs(path: String) = xattrs(this.path(path))

    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun base64(base64: String): ByteArray = Base64.getDecoder().decode(base64)

    /**
     * Opens [from] as a stream that decodes its base64 contents.
     */
    fun base64(from: Path): InputStream = Base64.getMimeDecoder().wrap(path(from).inputStream().buffered())

    fun parallelWalk(path: Path, operation: Consumer<Path>) {
        val root = dir / path
        root.verifyExists()
        // A non-directory is passed to operation directly on the calling thread, with no progress
        // reporting.
        if (!root.isDirectory()) {
            operation.accept(root)
            return
        }

        val progress = AtomicInteger(0)
        val inflight = AtomicInteger(0)
        val future = processDir(this, root, inflight, operation, progress, root)
        // Wait in one second steps so that long walks can report their progress.
        while(true) {
            try {
                future.get(1, TimeUnit.SECONDS)
                return
            } catch (e: TimeoutException) {
                val p = progress.get()
                val f = inflight.get()
                Logger.debug {
                    "Long parallel tree operation: $p operations completed, $f in flight." +
                            if (f == 0)
                                "\nForkJoinPool: queued tasks = ${ForkJoinPool.commonPool().queuedSubmissionCount}, active threads = ${ForkJoinPool.commonPool().activeThreadCount}" else
                                ""
                }
            }
        }
    }

    fun exists(path: String) = this.path(path).exists()

    fun exists(path: Path) = this.path(path).exists()

    @Throws(ExtendedNoSuchFileException::class)
    fun assertExists(path: Path, requiredBecause: String? = null): Path = this.path(path).verifyExists(requiredBecause)

    @Throws(ExtendedNoSuchFileException::class)
    fun assertExists(path: String, requiredBecause: String? = null): Path = this.path(path).verifyExists(requiredBecause)

    fun open(url: URI) = open(url.toString())

    fun open(path: Path) = open(this.path(path).toUri())

    fun open(what: String) {
        // Opening a file is supported only on the local machine.
        if (sshClient != null) {
            TODO("Opening a remote file isn't currently implemented, sorry.")
        }

        when {
            CurrentOperatingSystem.isRunningOnMac() -> "open \"$what\"".exec<String>()
            CurrentOperatingSystem.isRunningOnLinux() -> "xdg-open \"$what\"".exec<String>()
            CurrentOperatingSystem.isRunningOnWindows() -> "start \"$what\"".exec<String>()

            else -> TODO("Current OS not implemented.")
        }
    }

    /**
     * Executes [block] on a [Shell] instance targeting a remote machine identified by [target].
     */
    fun <T : Any> ssh(
        target: String,
        block: Shell.() -> T
    ): T = ssh(target).use(block)


    /**
     * Returns [Shell] instance targeting a remote machine identified by [target].
     */
    fun ssh(
        target: String
    ): Shell {
        // Nested sessions are rejected, so a remote shell can never open another ssh hop.
        if (sshClient != null) TODO(
            "SSHing to another host whilst already SSH'd into a host isn't supported (we won't build chains of tunnelled sessions right now). Use `Shell.at` if you want a remote shell in this context."
        )
        val pt = progressTracker
        val url = if (!target.startsWith("ssh://")) {
            "ssh://$target"
        } else target
        // The new Shell reports to this shell's tracker. The caller owns it and must close it,
        // unlike the block form, which closes it through use.
        return Shell.at(url).apply { trackProgressWith(pt) }
    }

    // The use block closes the subshell even when the block throws, so paths it queued for
    // deletion are still removed.
    inline fun  <T> subshell(block: Shell.() -> T): T = subshell().use { block(it) }

    fun subshell(): Shell
    {
        // The subshell starts in this shell's directory and over the same SSH session, if any;
        // changing its directory does not move this shell.
        return Shell(dir, sshClient).also()
        {
            it.loggingLevel = this.loggingLevel
            it.autoCreateDirectoriesOnChange = this.autoCreateDirectoriesOnChange
            it.symLinkFollowing = this.symLinkFollowing
            // The tracker is shared by reference, not copied.
            it.progressTracker = this.progressTracker
            // Option objects are duplicated so a subshell's changes never leak back to this shell.
            it.runOptions   = this.runOptions.duplicate()
            it.copyOptions  = this.copyOptions.duplicate()
            it.diffOptions  = this.diffOptions.duplicate()
            it.extractOptions = this.extractOptions.duplicate()
            it.findOptions  = this.findOptions.duplicate()
            it.zipOptions   = this.zipOptions.duplicate()
            it.tarOptions   = this.tarOptions.duplicate()
            it.wgetOptions  = this.wgetOptions.duplicate(it)

            // Both shells keep using the same HttpClient instance.
            it.lastHttpClient = this.lastHttpClient

            // Clearing first makes the child's environment an exact copy of the parent's, so a
            // variable the parent removed, such as HOME, stays absent.
            it.ENV.clear()
            it.ENV.putAll(this.ENV)
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Get things

    /**
     * Find the location(s) of the specified command.
     *
     * @param cmd Name/path of command.
     */
    fun which(cmd: String): List<Path> = whichImpl(cmd)

    //----------------------------------------------------------------------------------------------------------------------
    // Get stuff as XML

    fun Shell.xml(pathOrURLOrXML: String): Document =
        // Only text with a scheme is a URL: "a.xml" and "/tmp/a.xml" parse as URIs too but are files.
        runCatching { URI(pathOrURLOrXML) }.getOrNull()?.takeIf { it.scheme != null }?.let { xml(it) } ?:
        runCatching { path(pathOrURLOrXML) }.getOrNull()?.takeIf { exists(it) }?.let { xml(it) } ?:
        safeDocumentBuilder().parse(InputSource(StringReader(pathOrURLOrXML)))

    // use closes the file stream even when parsing fails.
    fun xml(path: Path): Document =
        Files.newInputStream(this.path(path)).buffered().use { safeDocumentBuilder().parse(it) }

    fun Shell.xml(url: URI): Document = GET(url).body().withProgress(progressTracker).use { safeDocumentBuilder().parse(it) }

    /**
     * Dumbly get XPATH as string from document
     */
    fun Document.xpath(xpath: String): String =
        XPathFactory.newInstance().newXPath().compile(xpath).evaluate(this, XPathConstants.STRING) as String


    /** When using hard links, how to perform disk usage calculations */
    enum class HardLinkDiskUsageMode {
        /**
         * Include all items even if hard links are present. May return values larger than actual disk usage.
         *
         * Analagous to `du --count-links`
         */
        INCLUDED,

        /**
         * Do not count files that have more than one hard link.
         */
        IGNORED,

        /**
         * Ignore subsequent hard links if another has been seen.
         */
        ONCE
    }

    /**
     * Determine what levels of compression to use when copying files and directories.
     */
    enum class CompressionLevel {
        /** No compression */
        NONE,

        /** Standard compression */
        STANDARD,
    }

    val workingDirectory: Path = initialWorkingDirectory

    /**
     * Closes the shell and its connections, if applicable. This may not be needed if working locally.
     */
    override fun close() {
        // Only paths registered on this shell are deleted; a subshell's list starts empty.
        toDelete.forEach { rm(it) }
        sshClient?.close()
    }

    /**
     * Walks [dir] in parallel, applying [operation] to every non-directory entry and, once its
     * contents are done, to [dir] itself.
     */
    private fun processDir(shell: Shell, src: Path, inFlightCount: AtomicInteger, operation: Consumer<Path>, doneCount: AtomicInteger, dir: Path): CompletableFuture<Void> {
        val entries = dir.listDirectoryEntries()
        val futs = ArrayList<CompletableFuture<Void>>(entries.size)
        for (e in entries) {
            val target = if (Files.isSymbolicLink(e)) {
                when (shell.symLinkFollowing) {
                    Shell.SymlinkFollowing.NEVER_FOLLOW, Shell.SymlinkFollowing.FOLLOW_ARGUMENTS -> e
                    Shell.SymlinkFollowing.FOLLOW_EXTERNAL -> {
                        val (resolved, isExternal) = doesSymlinkPointOutsideRoot(e, src)
                        if (isExternal) resolved else e
                    }
                    Shell.SymlinkFollowing.ALWAYS_FOLLOW -> shell.maybeFollowSymlinks(e)
                }
            } else {
                e
            }
            val fut = if (Files.isDirectory(target) && !Files.isSymbolicLink(target)) {
                CompletableFuture.supplyAsync { processDir(shell, src, inFlightCount, operation, doneCount, target) }.thenComposeAsync { it }
            } else {
                CompletableFuture.runAsync {
                    inFlightCount.incrementAndGet()
                    try {
                        operation.accept(target)
                        doneCount.incrementAndGet()
                    } finally {
                        inFlightCount.decrementAndGet()
                    }
                }
            }
            futs.add(fut)
        }
        return CompletableFuture.allOf(*futs.toTypedArray())
            .thenRun {
                inFlightCount.incrementAndGet()
                try {
                    operation.accept(dir)
                    doneCount.incrementAndGet()
                } finally {
                    inFlightCount.decrementAndGet()
                }
            }
    }


	inner class WgetOptions() {
		/**
		 * Each option must be copied here, or a duplicate silently falls back to its default.
		 * The duplicate belongs to [shell], so its timeout and cookie handler setters clear that
		 * shell's lastHttpClient.
		 */
		internal fun duplicate(shell: Shell) = shell.WgetOptions().also { options ->
			options.saveErrors = saveErrors
			options.userAgent = userAgent
			options.diskSpacePaddingBytes = diskSpacePaddingBytes
			options.connectTimeoutSeconds = connectTimeoutSeconds
			// The handler reference is shared, not copied, so cookies set through a duplicate are
			// seen by the original.
			options.cookieHandler = cookieHandler
			// Copied into a new map so the duplicate never shares this map instance.
			options.headers = HashMap(headers)
			options.maxRetries = maxRetries
		}

		/** if an error occurs, keep the content returned in the server anyway (and file created) */
		var saveErrors = false

		/** the user agent that will be send to the server */
		var userAgent = System.getProperty("sun.java.command").split(' ').firstOrNull() ?: "HShell"

		/** ensure the ammount of data specified (at least) is available on disk prior starting */
		var diskSpacePaddingBytes = 10 * 1024 * 1024L

		/** how many seconds to wait for the server to start talking */
		var connectTimeoutSeconds: Int = 10
			set(value) {
				// Drops lastHttpClient so a client built with the old timeout isn't reused.
				// Only the shell that these options belong to is affected.
				lastHttpClient = null
				field = value
			}

		/** handler to remember cookies from query to query */
		var cookieHandler: CookieHandler = CookieManager.getDefault() ?: CookieManager()
			set(value) {
				// Same reason as the timeout setter: a client holding the previous cookie handler
				// must not be reused.
				lastHttpClient = null
				field = value
			}

		/** specify headers to send to the server */
		var headers: Map<String, String> = HashMap()

		/** number of times to retry in case of an error */
		var maxRetries = 0
	}

	class HttpException(val statusCode: Int, val url: URI): RuntimeException("Server returned $statusCode for $url")

	inner class RunOptions {
		internal fun duplicate() = RunOptions().also { options ->
			options.ignoreExitCodes = ignoreExitCodes
			options.errorLinesToSave = errorLinesToSave
			options.timeout = timeout
			options.runInJVM = runInJVM
			options.logWarningOnFailure = logWarningOnFailure
		}
		var ignoreExitCodes: Boolean = false

		private val errorLinesProperty by intSystemProperty(1000)
		/** number of stderr lines to save (default 1000) */
		var errorLinesToSave: Int = errorLinesProperty

		/** timeout to apply (by default, the maximum number of possible milliseconds) */
		var timeout: Duration = Duration.ofMillis(Long.MAX_VALUE)

		/** run the commands inside this JVM where possible (default true) */
		var runInJVM: Boolean = true

		/** if execution returns a non-zero error code, don't throw exception, just log warning. */
		var logWarningOnFailure: Boolean = false
	}

	inner class TarOptions() {
		internal fun duplicate() = TarOptions().also { options ->
			options.rootDirectory = rootDirectory
			options.userID = userID
			options.groupID = groupID
			options.userName = userName
			options.groupName = groupName
			options.mtime = mtime
		}

		/** if set, everything created will be inside a directory with this name */
		var rootDirectory: String? = null

		/** sets a new owner of the files */
		var userID: Long? = null

		/** sets a new group of the files */
		var groupID: Long? = null

		/** sets a new owner of the files */
		var userName: String? = null

		/** sets a new group of the files */
		var groupName: String? = null

		/** sets a new modification time of the files */
		var mtime: Instant? = null
	}

	/**
	 * Symlinks give their target instead of a hash, so the link is never followed. Directories and
	 * other non-regular paths give null.
	 */
	private inner class HashAnnotator(val hashAlgorithm: String): TreeAnnotator {
		override fun annotate(path: Path): String? =
			if (path.isSymbolicLink()) path.readSymbolicLink().toString()
			else if (path.isRegularFile()) hash(path, hashAlgorithm)
			else null
	}

	/** symlink target, or the POSIX permission string when it can be read */
	private object PosixTreeAnnotator : TreeAnnotator {
		/**
		 * Gives null when getPosixModeOrNull finds no mode, so a non-POSIX file system shows no
		 * annotation here.
		 */
		override fun annotate(path: Path): String? =
			if (path.isSymbolicLink()) path.readSymbolicLink().toString()
			else path.getPosixModeOrNull(true)?.let { PosixFilePermissions.toString(it) }
	}

	/** POSIX annotation plus size and modification time, joined with '/' */
	private object MetadataTreeAnnotator : TreeAnnotator {
		/**
		 * A symlink yields only its target. A directory gets permissions and time but no size. A
		 * regular file yields "permissions/size:N/time:T", in that order.
		 */
		override fun annotate(path: Path): String {
			val list = LinkedList<String>()
			PosixTreeAnnotator.annotate(path)?.let { list.add(it) }
			if (!path.isSymbolicLink()) {
				if (path.isRegularFile())
					list.add("size:${path.fileSize()}")
				list.add("time:${path.getLastModifiedTime()}")
			}
			return list.joinToString("/")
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

        /**
         * Retrieves a shell at the particular location.
         *
         * Note no processes are started or SSH connections are established.
         * If a bogus or invalid location is passed, operations may fail.
         *
         * @param startingLocation the local directory to start in.
         * @return a shell at the given location to obtain further information, or probe and execute commands.
         */
        @JvmStatic
        fun at(startingLocation: Path) = Shell(startingLocation, null)

        @JvmStatic
        @JvmOverloads
        fun at(startingLocation: String, progress: ProgressReport.Tracker = IgnoreProgress.INSTANCE): Shell {
            return when {
                startingLocation.startsWith("//") || recognizedSSHProtocols.any { startingLocation.startsWith("$it://") } -> {
                    connectOverSSH(startingLocation, progress)
                }
                else -> Shell(Paths.get(startingLocation), null)
            }
        }

        @JvmStatic
        fun at(url: URI, progress: ProgressReport.Tracker = IgnoreProgress.INSTANCE): Shell {
            return when (url.scheme) {
                "file" -> Shell(Paths.get(url), null)
                "ssh" -> connectOverSSH(url.toString(), progress)
                else -> TODO("Unsupported URL scheme ${url.scheme}")
            }
        }

        /**
         * Adds a known SSH host key.
         * @param key the special value "ALL", which makes every server key be accepted like the SSH
         *        `StrictHostKeyChecking=Off` option. Individual keys are not supported yet.
         */
        fun addKnownSSHHostKey(key: String) {
            when (key) {
                "ALL" -> {
                    sshClient.serverKeyVerifier = AcceptAllServerKeyVerifier.INSTANCE
                }

                else -> TODO("Adding individual SSH server host keys is not yet implemented, sorry!")
            }
        }

        private fun connectOverSSH(specifiedPath: String, progress: ProgressReport.Tracker): Shell {
            val uriText = specifiedPath.let {
                var temp = it
                for (protocol in recognizedSSHProtocols) {
                    temp = temp.removePrefix("$protocol:")
                }
                temp
            }.also { require(it.startsWith("//")) }

            val uri = URI("ssh:$uriText")
            val user = uri.userInfo?.substringBefore(':')
            val pass = uri.userInfo?.substringAfter(':')

            val uriFixed = URI(
                "ssh", user ?: System.getProperty("user.name"), uri.host, if (uri.port > -1) uri.port else 22, uri.path, uri.query, uri.fragment
            )

            val timeoutExpiry = Instant.now().plusSeconds(sshConnectTimeoutProperty)
            try {
                val connectMessage = "Connecting to ${uriFixed.host}"
                val clientSession = try {
                    progress.report(ProgressReport.createIndeterminate(connectMessage))
                    val connectFuture = sshClient.connect(uriFixed.toString())
                    connectFuture.verify(Duration.ofSeconds(sshConnectTimeoutProperty))
                    connectFuture.session
                } finally {
                    progress.report(ProgressReport.create(connectMessage, 1, 1))
                }
                val remainingTimeout = Duration.between(Instant.now(), timeoutExpiry)
                if (pass != null) {
                    clientSession.addPasswordIdentity(pass)
                }
                clientSession.auth().verify(remainingTimeout)

                val sftpFileSystem = SftpFileSystemProvider().newFileSystem(clientSession)
                val path: SftpPath = (uriFixed.path?.let { specifiedDir ->
                    sftpFileSystem.getPath(specifiedDir)
                } ?: sftpFileSystem.getPath(clientSession.executeRemoteCommand("pwd")))
                return Shell(
                    path, clientSession
                )
            } catch (e: SshException) {
                val message = when (e.message) {
                    "No more authentication methods available" -> "Could not authenticate to ${uriFixed.host}. If using encrypted SSH keys, they must be decrypted first."
                    else -> when {
                        e.message?.contains("Failed (IllegalStateException) to execute: Failed (FailedLoginException) to load key") == true -> "Could not load encrypted SSH key - please decrypt your keys first by running: ssh-add"
                        else -> e.message
                    }
                }
                throw ShellLoginFailedException(uriFixed, message, e)
            }
        }
    }
}


/** Replaces every match in [text] with what [transform] gives for it, and tells whether there was any. */
private fun Regex.sub(text: StringBuilder, transform: (MatchResult) -> String): Boolean {
    if (!containsMatchIn(text)) return false
    val replaced = replace(text, transform)
    text.setLength(0)
    text.append(replaced)
    return true
}

// Builds a parser that neither resolves external entities nor loads external DTDs.
private fun safeDocumentBuilder(): DocumentBuilder =
    DocumentBuilderFactory.newDefaultInstance().apply()
    {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }.newDocumentBuilder()


/** Returns the disk usage (in bytes) of this entry */
private fun sizeOfEntry(
    mode: Shell.HardLinkDiskUsageMode, canUseHardLinks: AtomicBoolean, seenInodes: LongHashSet, filter: Function<Path, Boolean>?, entry: Path
): Long {
    val isFile = Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
    if (!isFile)
        return 0L
    var skipForDiskUsage = false
    if (mode != Shell.HardLinkDiskUsageMode.INCLUDED) {
        if (canUseHardLinks.get()) {
            val nLinks = try {
                Files.getAttribute(entry, "unix:nlink") as Int
            } catch (e: Exception) {
                canUseHardLinks.set(false)
                1
            }
            if (nLinks > 1) {
                when (mode) {
                    Shell.HardLinkDiskUsageMode.IGNORED -> skipForDiskUsage = true
                    else -> {
                        check(mode == Shell.HardLinkDiskUsageMode.ONCE)
                        val inode = Files.getAttribute(entry, "unix:ino") as Long
                        val seen = !seenInodes.add(inode)
                        Logger.trace("File $entry inode=$inode nLinks=$nLinks seen=$seen")
                        if (seen) {
                            skipForDiskUsage = true
                        }
                    }
                }
            }
        }
    }
    if (!skipForDiskUsage) {
        if (filter == null || filter.apply(entry)) {
            return Files.size(entry)
        }
    }
    return 0L
}

/**
 * Adds [file] to [found] if its path relative to [src] matches [matcher]. Hidden files and directories
 * are skipped unless included.
 */
private fun matchesFind(
    includeHidden: Boolean,
    includeDirectories: Boolean,
    src: Path,
    matcher: PathMatcher,
    found: ConcurrentSkipListSet<Path>,
    file: Path
) {
    val isHidden = !includeHidden && Files.isReadable(file) && Files.isHidden(file)
    val isDir = !includeDirectories && Files.isDirectory(file)
    when {
        isHidden || isDir -> Unit
        else -> {
            val relative = file.relativeTo(src)
            val result = file != src && matcher.matches(relative)
            if (result) found.add(file)
        }
    }
}
