package hydraulic.shell.impl

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.shell.Shell.SymlinkFollowing.ALWAYS_FOLLOW
import hydraulic.shell.Shell.SymlinkFollowing.FOLLOW_ARGUMENTS
import hydraulic.shell.Shell.SymlinkFollowing.FOLLOW_EXTERNAL
import hydraulic.shell.Shell.SymlinkFollowing.NEVER_FOLLOW
import hydraulic.utils.concurrency.safeParallelForEachWithProgress
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.getPosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

/**
 * Copies a file, a symlink or a directory tree from [source] to [destination], optionally remapping
 * the destination names through [remapSpec].
 */
fun Shell.cpImpl(
    source: Path, destination: Path, prepareMessage: String, copyingMessage: String,
    remapSpec: RemapSpec?, forceDestDirectory: Boolean
) {
    val isFile = !source.isDirectory()
    val symbolicLink = source.isSymbolicLink()
    // forceDestDirectory treats a missing destination as a directory.
    val destIsDirectory = destination.isDirectory() || forceDestDirectory
    val destIsNotDirectory = !destIsDirectory

    /* create ancestors to dest maybe */
    if (!destination.notExists() || !isFile) {
        // we're copying a directory, or the destination already exists
    } else {
        // The file goes inside destination, so destination itself is created as the directory.
        if (forceDestDirectory) {
            destination.createDirectories()
        } else {
            val parent = destination.toAbsolutePath().parent
            if (!parent.exists()) {
                parent.createDirectories()
            }
        }
    }

    if (isFile && destIsDirectory) {
        val fileName = source.fileName
        // applyRemap already resolves the name against destination.
        val destinationFileName = applyRemap(fileName, destination, remapSpec) ?: return
        this.log("cp {} {}", source, destinationFileName)
        possiblyTrackedCopyTo(source, destinationFileName, progressTracker, copyingMessage)
    } else if (isFile && destIsNotDirectory) {
        if (remapSpec != null) {
            val fileName = destination.name
            // Only the destination's name is checked against the remap. Any non-null result only
            // means "keep", and the file is still written to destination unchanged.
            val remapTarget = remapSpec.map(fileName.replace(destination.fileSystem.separator, "/"))
            if (remapTarget == null) {
                // skip due to explicit remap exclusion
                return
            }
        }
        // copy the file
        this.log("cp {} {}", source, destination)
        possiblyTrackedCopyTo(source, destination, progressTracker, copyingMessage)
    } else if (symbolicLink) {
        val resolvedSymbolicLink = Files.readSymbolicLink(source)
        // Creating a link fails if anything already exists at the destination, so the old entry is
        // deleted first.
        Files.deleteIfExists(destination) /* Allow for file overwrite */
        Files.createSymbolicLink(destination, resolvedSymbolicLink)
        this.log("cp {} {} -> {}", source, destination, resolvedSymbolicLink)
    } else {
        // A directory cannot overwrite an existing file.
        if (destIsNotDirectory && destination.exists()) {
            require(destination.isDirectory()) { "Refusing to copy a directory ($source) onto a pre-existing file ($destination)" }
        }
        // The require above already rejects this state. Reaching the else means the destination
        // changed between checks, and all three probes are reported.
        if (!destIsNotDirectory || !destination.exists()) {
            // fall through
        } else {
            val exists = destination.exists()
            val notExists = destination.notExists()
            val isDirectory = destination.isDirectory()
            val message = "src = $source dest = $destination [$exists/$notExists/$isDirectory]"
            unreachable(message)
        }
        this.progressTracker.report(ProgressReport.createIndeterminate(prepareMessage))
        destination.createDirectories()
        this.log("cp {} {}", source, destination)
        cpDirToDir(source, copyingMessage, destination, remapSpec)
    }
}

/** Copies a file, streaming it with progress reporting when the two paths are on different file systems. */
private fun possiblyTrackedCopyTo(source: Path, dest: Path, progress: ProgressReport.Tracker, copyingMessage: String) {

    // same file system: let it copy directly
    if (source.fileSystem == dest.fileSystem) {
        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING)
    } else {

        // output buffer size
        val bufferSize = 0x2000 /* 2 ^ 13 */

        val normalStream = Files.newOutputStream(
            dest, StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE
        )

        // Wrapped only if the stream is not already buffered, using an 8 KiB buffer.
        val bufferedOutputStream = normalStream as? BufferedOutputStream ?: BufferedOutputStream(normalStream, bufferSize)


        bufferedOutputStream.use { stream ->
            val message = String.format(copyingMessage, 1)
            // Count 1 fills the message's count placeholder for a single file. The input is closed
            // before the output stream.
            ProgressGenerators.inputStreamWithProgress(source, progress, message).use { fis ->
                fis.fasterTransferTo(stream)
            }
        }
    }
}

/** return the path resolved against destination, or null if the given remap excludes it */
private fun applyRemap(relativeSource: Path, destination: Path, remapSpec: RemapSpec?) = run {
    // Resolving a Path from another provider throws, so the path is moved to the destination's
    // file system first.
    val path = relativeSource.switchFileSystem(destination.fileSystem)
    if (remapSpec != null) {
        // Remap keys always use "/", so "a\b" on Windows is matched as "a/b".
        val remapTarget = remapSpec.map(path.toString().replace(destination.fileSystem.separator, "/"))
        remapTarget?.let { destination.resolve(it.toString()) }
    } else {
        destination.resolve(path)
    }
}

private fun Shell.cpDirToDir(source: Path, copyingMessage: String, destination: Path, remapSpec: RemapSpec?) {
    // read the set of files to copy
    val files = this.walkImpl(source).toList()

    // use concurrent hash maps here; parallel writes
    val dirSymlinks = ConcurrentHashMap<Path, Path>()
    val dirPermissions = ConcurrentHashMap<Path, Set<PosixFilePermission>>()

    // Over SSH, copies run one at a time instead of in parallel.
    if (this.sshClient != null) {
        // sequential when going over SSH
        ProgressGenerators.forEachWithProgress(files, this.progressTracker, copyingMessage.format(files.size)) {
            copyFile(source, destination, remapSpec, this, dirSymlinks, dirPermissions, it)
        }

        ProgressGenerators.forEachWithProgress(
            dirPermissions.entries,
            progressTracker,
            "Copying directory permissions"
        ) { (dir, permissions) ->
            runCatching { dir.setPosixMode(permissions) }
        }
    } else {
        // include the count of files in the progress message
        safeParallelForEachWithProgress(files, this.progressTracker, copyingMessage.format(files.size)) {
            copyFile(source, destination, remapSpec, this, dirSymlinks, dirPermissions, it)
        }

        safeParallelForEachWithProgress(
            dirPermissions.entries,
            progressTracker,
            "Copying directory permissions"
        ) { (dir, permissions) ->
            runCatching {
                dir.setPosixMode(permissions)
            }
        }
    }

    // symlinks are created last, once their targets exist
    try {
        // Links are made after every file exists, so their targets can be found. Only the
        // missing-privilege error becomes a UserError.
        createSymlinkFarm(dirSymlinks)
    } catch (e: FileSystemException) {
        // The message starts with the link's path, so the reason is looked for inside it.
        if (e.message?.contains("A required privilege is not held by the client") == true) {
            throw UserError(
                """Could not create a symlink in $destination - check that:
• The target filing system supports symlinks (watch out for cross VM mounts)
• Windows developer mode is enabled, or you have the "Create Symbolic Links" user privilege.""",
                e
            )
        } else {
            // other errors are passed on, so a link that could not be made is not lost unnoticed
            throw e
        }
    }
}

/** Creates the given symlinks (link -> target), making those whose targets already exist first. */
internal fun Shell.createSymlinkFarm(symlinks: Map<Path, Path>) {

    // Copied so the caller's map is not emptied.
    val symlinkStore = HashMap(symlinks)

    repeat_symlink_pass@ while (symlinkStore.isNotEmpty()) {
        val startSize = symlinkStore.size
        // Iterates a snapshot because entries are removed inside the loop.
        for ((k, value) in symlinkStore.entries.toHashSet()) {
            val parent = k.parent
            parent.createDirectories()
            // A relative target is resolved against the link's parent, as the OS resolves it. An
            // absolute target resolves to itself.
            val resolve = parent / value
            // Links whose target is not there yet wait for a later pass. For a -> b and b -> c
            // with c present, b is made first, then a.
            if (resolve.notExists()) {
                continue
            }
            logVerbose("ln -s {} {}", value, k)
            Files.createSymbolicLink(k, value)
            symlinkStore.remove(k)
        }

        val endSize = symlinkStore.size
        // A pass that removes nothing means the rest are dangling or cyclic. They are created
        // anyway, so the loop always ends.
        if (startSize == endSize) {
            // the last pass did not create any new links
            if (endSize != 0) {
                // create all of the leftovers regardless
                Logger.debug {
                    "Extracted an archive with dangling symlinks, this may be unsafe on Windows:${System.lineSeparator()}${
                        symlinkStore.entries.bulletedList { (key, target) -> "$key -> $target" }
                    }"
                }
                for ((k, value) in symlinkStore.entries) {
                    Files.createSymbolicLink(k, value)
                }
            }
            // finish
            break@repeat_symlink_pass
        }
    }
}


/**
 * Copies one entry of [sourceRoot] into [destinationRoot]. Symlinks that are kept as links are collected in
 * [symlinks] and the original directory modes in [dirPermissions], both to be applied later.
 */
private fun Shell.copyFile(
    sourceRoot: Path,
    destinationRoot: Path,
    spec: RemapSpec?,
    shell: Shell,
    symlinks: ConcurrentHashMap<Path, Path>,
    dirPermissions: ConcurrentHashMap<Path, Set<PosixFilePermission>>,
    file: Path,
) {
    // Path.relativize, as kotlin.io.path.relativeTo compares names with a path of the default file
    // system and fails on SFTP.
    val relative = sourceRoot.relativize(file)
    val target = applyRemap(relative, destinationRoot, spec)
    if (target == null) {
        shell.logVerbose("cp: skipped due to remap exclusion: {}", relative)
        return
    }
    if (file.isSymbolicLink()) {
        // resolve symlink
        val (resolvedLink, doesResolvedLinkEscapeRoot) = doesSymlinkPointOutsideRoot(file, sourceRoot)

        // Only ALWAYS_FOLLOW, or FOLLOW_EXTERNAL for a link leaving sourceRoot, copies the
        // content. Every other mode keeps the link.
        val doesThisLinkPointOutsideRoot = when (shell.symLinkFollowing) {
            FOLLOW_ARGUMENTS -> {
                false
            }

            NEVER_FOLLOW -> {
                false
            }

            ALWAYS_FOLLOW -> {
                true
            }

            FOLLOW_EXTERNAL -> {
                doesResolvedLinkEscapeRoot
            }
        }

        if (!doesThisLinkPointOutsideRoot) {
            // copy link without dereferencing
            Files.deleteIfExists(target)
            val symlinkTarget = file.readSymbolicLink()
            // The link text is kept as written, not resolved, and rebuilt in the destination file
            // system.
            val path = destinationRoot.fileSystem.getPath(symlinkTarget.toString())
            symlinks[target] = path
        } else {
            // symlink/junction, copy the resolved target
            shell.logVerbose("Copying symlink target: {} -> {} -> {}", file, resolvedLink, target)
            // For a linked directory only the empty directory is created here.
            if (resolvedLink.isDirectory()) {
                /* Copying from a symlink: if the target is a directory, create a directory */
                target.createDirectories()
            } else {
                /* It's a symlink to a file: copy it exactly */
                resolvedLink.copyTo(target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
    } else if (file.isDirectory()) {
        target.createDirectories()
        // Fails where POSIX attributes are unsupported, and that is ignored.
        runCatching {
            // record the original mode to apply later, keep the directory writable while copying into it
            dirPermissions[target] = file.getPosixMode(false)
            val permissions = PosixFilePermissions.fromString("rwxr-xr-x")
            target.setPosixMode(permissions)
        }
    } else {
        // Fails early with the unreadable path named.
        if (!file.isReadable()) {
            throw IOException("Could not read $file during copy.")
        }
        shell.logVerbose("cp {} {}", file, target)
        /* mkdirs -p $dest... */
        target.parent.createDirectories()
        file.copyTo(target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)

        // preserve the file's permissions
        runCatching {
            val posixMode = file.getPosixFilePermissions()
            target.setPosixMode(posixMode)
        }
    }
}
