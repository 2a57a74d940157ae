package hydraulic.shell

import dev.progress4j.api.ProgressReport
import hydraulic.shell.impl.doHTTPRequest
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers.ofInputStream
import java.net.http.HttpResponse.BodyHandlers.ofString
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden
import kotlin.io.path.listDirectoryEntries
import org.tinylog.kotlin.Logger

class Shell : AutoCloseable, ProgressReport.Trackable {
    var autoCreateDirectoriesOnChange = false

    private lateinit var dir: Path
    private lateinit var wgetOptions: WgetOptions
    
    private val toDelete = arrayListOf<Path>()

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
            Files.createTempDirectory(location, ".tmp-").toAbsolutePath()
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
        toDelete += path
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
            = wgetImpl(this, url, to ?: this.dir, wgetOptions)
    fun wget(url: URI, to: String): Path
            = wgetImpl(this, url, path(to), wgetOptions)
    fun wget(url: String, to: Path)
            = wgetImpl(this, URI(url), to, wgetOptions)

    fun GET(url: URI): HttpResponse<InputStream> = doHTTPRequest(this, url, wgetOptions, ofInputStream())
    fun GET(url: String): HttpResponse<InputStream> = GET(URI(url))

    fun stringGET(url: URI): HttpResponse<String> = doHTTPRequest(this, url, wgetOptions, ofString())
    fun stringGET(url: String): HttpResponse<String> = stringGET(URI(url))

    fun POST(url: URI, body: Any): HttpResponse<InputStream> = doHTTPRequest(this, url, wgetOptions, ofInputStream(), body)
    fun POST(url: String, body: Any): HttpResponse<InputStream> = doHTTPRequest(this, URI(url), wgetOptions, ofInputStream(), body)

    
    fun sha256(file: Path): String = hash(file, "SHA-256")
    fun sha256(file: String): String = sha256(path(file))
    fun hash(path: Path, algorithm: String) = hashImpl(this, algorithm, path)
    fun hash(file: String, algorithm: String): String = hash(path(file), algorithm)
    
    /**
     *  Writes a zip of source to destination.
     */
    fun zip(source: Path, destination: Path) = zipImpl(this, source, destination)
    fun zip(source: String, destination: String) = zipImpl(this, path(source), path(destination))
    fun zip(source: String, destination: Path) = zipImpl(this, path(source), destination)
    fun zip(source: Path, destination: String) = zipImpl(this, source, path(destination))
}
