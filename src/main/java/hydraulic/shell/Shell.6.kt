package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.fge.filesystem.MoreFiles
import dev.progress4j.api.ProgressReport
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.verifyExists
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.io.path.exists
import kotlin.io.path.fileAttributeView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText
import org.apache.sshd.client.session.ClientSession
import org.tinylog.kotlin.Logger

class Shell : AutoCloseable, ProgressReport.Trackable {

    private val sshClient: ClientSession?

    private var dir: Path
    private var progressTracker: ProgressReport.Tracker
    private var diffOptions: DiffOptions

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
        new.writeText(patch(old, patchFile))
    }

    fun patch(old: Path, patchFile: Path): String {
        val patch = UnifiedDiffUtils.parseUnifiedDiff(Files.readAllLines(patchFile, Charsets.UTF_8))
        return DiffUtils.patch(Files.readAllLines(old, Charsets.UTF_8), patch)!!.joinToLines()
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
        val view = p.fileAttributeView<UserDefinedFileAttributeView>()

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
      return  path.fileAttributeView<UserDefinedFileAttributeView>()
            .list()
    }

    fun xattr(path: Path, name: String): String? {
        return path.fileAttributeView<UserDefinedFileAttributeView>()
        .run {
                try {
                    val size = size(name)
                    val attrNameBuf = ByteBuffer.allocate(size)
                    read(name, attrNameBuf)
                    // Flip so that decoding covers exactly the bytes just read, from position
                    // zero.
                    attrNameBuf.flip()
                    Charsets.UTF_8.decode(attrNameBuf).toString()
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
    fun base64(from: Path): InputStream = Base64.getDecoder().wrap(path(from).inputStream().buffered())

    fun parallelWalk(path: Path, operation: Consumer<Path>) {
        path.verifyExists()
        val root = dir / path
        // A non-directory is passed to operation directly on the calling thread, with no progress
        // reporting.
        if (!root.isDirectory()) {
            operation.accept(root)
            return
        }

        val progress = AtomicInteger(0)
        val inflight = AtomicInteger(0)
        val future = processDir(root, inflight, operation, progress, root)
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

    fun open(path: Path) = open(path.toUri())

    fun open(what: String) {
        // Opening a file is supported only on the local machine.
        if (sshClient != null) {
            TODO("Opening a remote file isn't currently implemented, sorry.")
        }

        when {
            CurrentOperatingSystem.isRunningOnMac() -> "open \"$what\"".invoke<String>()
            CurrentOperatingSystem.isRunningOnLinux() -> "xdg-open \"$what\"".invoke<String>()
            CurrentOperatingSystem.isRunningOnWindows() -> "start \"$what\"".invoke<String>()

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
}
