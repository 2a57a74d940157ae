package hydraulic.shell

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.function.Function
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo
import kotlin.jvm.internal.Ref
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshException
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider
import org.apache.sshd.sftp.client.fs.SftpPath
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.kotlin.Logger

/**
 * Interface for running commands and interacting with a filesystem, either local or remote using SSH.
 */
class Shell : AutoCloseable, ProgressReport.Trackable {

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
     * Determines how to follow symbolic links to resolve directory contents.
     */
    enum class SymlinkFollowing {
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

    /**
     * Determine what levels of compression to use when copying files and directories.
     */
    enum class CompressionLevel {
        /** No compression */
        NONE,

        /** Standard compression */
        STANDARD,
    }

    companion object {

        /** Maximum number of leading characters returned in a file summary; overridable by a system property. */
        private val fileSummaryLength: Int by intSystemProperty(2048)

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

        private val recognizedSSHProtocols = arrayOf("ssh", "ssh2", "sftp", "socket")

        private val sshClient: SshClient by lazy {
            val client = SshClient.setUpDefaultClient()
            client.start()
            client
        }

        private val sshConnectTimeoutProperty by longSystemProperty(10 * 1000)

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
                    sftpFileSystem.getPath(specifiedDir) as SftpPath?
                } ?: (sftpFileSystem.getPath(clientSession.executeRemoteCommand("pwd")) as SftpPath))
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

    private var symLinkFollowing = SymlinkFollowing.FOLLOW_ARGUMENTS

    private val closeable: AutoCloseable?

    val workingDirectory: Path

    private constructor(initialWorkingDirectory: Path, sshClient: ClientSession?) {
        this.workingDirectory = initialWorkingDirectory
        this.closeable = sshClient
    }

    /**
     * Closes the shell and its connections, if applicable. This may not be needed if working locally.
     */
    override fun close() {
        closeable?.close()
    }

    internal fun maybeFollowSymlinks(path: Path) = if (Files.isSymbolicLink(path)) {
        when (symLinkFollowing) {
            SymlinkFollowing.ALWAYS_FOLLOW -> path.toRealPath()
            else -> path
        }
    } else {
        path
    }

    /**
     * Walks [dir] in parallel, applying [doFindOp] to every non-directory entry and, once its
     * contents are done, to [dir] itself.
     */
    private fun processDir(shell: Shell, src: Path, inFlightCount: AtomicInteger, doFindOp: Consumer<Path>, foundCount: AtomicInteger, dir: Path): CompletableFuture<Void> {
        val entries = dir.listDirectoryEntries()
        val futs = ArrayList<CompletableFuture<Void>>(entries.size)
        for (e in entries) {
            val target = if (Files.isSymbolicLink(e)) {
                val follow = shell.symLinkFollowing
                when (follow) {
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
                CompletableFuture.supplyAsync { processDir(shell, src, inFlightCount, doFindOp, foundCount, target) }.thenComposeAsync { it }
            } else {
                CompletableFuture.runAsync {
                    inFlightCount.incrementAndGet()
                    try {
                        doFindOp.accept(target)
                        foundCount.incrementAndGet()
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
                    doFindOp.accept(dir)
                    foundCount.incrementAndGet()
                } finally {
                    inFlightCount.decrementAndGet()
                }
            }
    }

    inner class CopyOptions {

        var remapSpec: RemapSpec? = null

        internal fun duplicate(): CopyOptions {
            val options = CopyOptions()
            options.remapSpec = remapSpec
            return options
        }

    }
}

/** Returns the disk usage (in bytes) of this entry */
private fun sizeOfEntry(
    mode: Shell.HardLinkDiskUsageMode, canUseHardLinks: Ref.BooleanRef, seenInodes: LongHashSet, filter: Function<Path, Boolean>?, regularFile: Path
): Long {
    val isFile = Files.isRegularFile(regularFile, LinkOption.NOFOLLOW_LINKS)
    if (!isFile)
        return 0L
    var skipForDiskUsage = false
    if (mode != Shell.HardLinkDiskUsageMode.INCLUDED) {
        if (canUseHardLinks.element) {
            val nLinks = try {
                Files.getAttribute(regularFile, "unix:nlink") as Int
            } catch (e: Exception) {
                canUseHardLinks.element = false
                1
            }
            if (nLinks > 1) {
                when (mode) {
                    Shell.HardLinkDiskUsageMode.IGNORED -> skipForDiskUsage = true
                    else -> {
                        check(mode == Shell.HardLinkDiskUsageMode.ONCE)
                        val inode = Files.getAttribute(regularFile, "unix:ino") as Long
                        val seen = !seenInodes.add(inode)
                        Logger.trace("File $regularFile inode=$inode nLinks=$nLinks seen=$seen")
                        if (seen) {
                            skipForDiskUsage = true
                        }
                    }
                }
            }
        }
    }
    if (!skipForDiskUsage) {
        if (filter == null || filter.apply(regularFile)!!) {
            return Files.size(regularFile)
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
