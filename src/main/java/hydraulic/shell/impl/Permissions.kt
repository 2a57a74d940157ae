package hydraulic.shell.impl

import com.github.fge.filesystem.posix.ModeParser

import hydraulic.shell.Shell

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.EnumSet

import kotlin.io.path.fileAttributesView
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.isWritable

private val defaultDirectoryPermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwxr-xr-x")
private val defaultFilePermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-r--r--")

/**
 * Get the Posix Mode (i.e. permissions) for the given [Path].
 *
 * This method is robust against file systems that do not support Posix file permissions;
 * in that case, it will try to read the POSIX mode from the `posixmode` extended attribute.
 *
 * @receiver the target path
 * @param [followSymLinks] if the path is a symlink and [followSymLinks] is false, the permissions of the symlink will
 * be returned. Otherwise, the permissions of the symlinked file will be returned.
 * @return the Posix permissions for the file, or null if no permissions information could be found
 */
fun Path.getPosixModeOrNull(followSymLinks: Boolean): Set<PosixFilePermission>? {
    val options = if (followSymLinks) emptyArray<LinkOption>() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    try {
        // Standard UNIX file systems
        return Files.getPosixFilePermissions(this, *options)
    } catch (e: UnsupportedOperationException) {
        // File systems without POSIX permissions, e.g. on Windows
        val buffer = ByteBuffer.allocate(4)
        // Any failure, such as a missing attribute or no user-defined view, becomes null instead
        // of an exception.
        val bytesRead = runCatching {
            fileAttributesView<UserDefinedFileAttributeView>(*options)
                .read(POSIXMODE_EXTENDED_ATTRIBUTE, buffer)
        }
            .getOrNull()
        // The attribute holds one big-endian int written by setPosixMode; anything other than
        // exactly 4 bytes counts as no information.
        return if (bytesRead == 4) {
            // flip resets the position to 0 so the int is read from the start of the buffer.
            convertOctalPermissions(buffer.flip().asIntBuffer().get())
        } else {
            null
        }
    }
}

/**
 * Get the Posix Mode (i.e. permissions) for the given [Path] based on the DOS read-only flag and/or on the
 * posixmode extended attribute. If these cannot be retrieved, return a sensible default.
 *
 *
 * @receiver the target path
 * @param [followSymLinks] if the path is a symlink and [followSymLinks] is false, the permissions of the symlink will
 * be returned. Otherwise, the permissions of the symlinked file will be returned.
 * @return the Posix permissions for the file
 */
fun Path.getPosixMode(followSymLinks: Boolean): Set<PosixFilePermission> {
    // Fallback is rwxr-xr-x for directories and rw-r--r-- for files, minus owner write when not
    // writable; a read-only file gives r--r--r--.
    return getPosixModeOrNull(followSymLinks) ?: run {
        val defaults = if (isDirectory()) defaultDirectoryPermissions else defaultFilePermissions
        if (isWritable()) {
            defaults
        } else {
            // Copied so the shared default sets are never modified.
            HashSet(defaults).apply {
                remove(PosixFilePermission.OWNER_WRITE)
            }
        }
    }
}

// Extended attribute holding the POSIX mode
private const val POSIXMODE_EXTENDED_ATTRIBUTE: String = "posixmode"

/**
 * Set the Posix mode, i.e. the set of UNIX permissions, on the given path.
 *
 * If the filesystem supports Posix file permissions, these will be set directly.
 * Otherwise, e.g. on Windows:
 * - if supported by the filesystem, the `posixmode` extended attribute will be set;
 * - if supported by the filesystem, the read-only flag will be set, based on the user's write permissions.
 *
 * @param mode a set of [PosixFilePermission]s
 */
fun Path.setPosixMode(mode: Set<PosixFilePermission>) {
    // Only the presence of a POSIX view decides which path is taken.
    if (Files.getFileAttributeView(this, PosixFileAttributeView::class.java) != null) {
        // on UNIX, POSIX
        Files.setPosixFilePermissions(this, mode)
    } else {
        // on Windows, etc
        val buffer = ByteBuffer.allocate(4)
        buffer.putInt(mode.mode)
        // flip sets the limit to 4 and the position to 0 so write stores all four bytes.
        buffer.flip()
        val dosView = Files.getFileAttributeView(this.normalize(), DosFileAttributeView::class.java)
        // The read-only flag is cleared before writing the attribute so a read-only file does not
        // block the write, then set again from OWNER_WRITE.
        dosView?.setReadOnly(false)
        Files.getFileAttributeView(this.normalize(), UserDefinedFileAttributeView::class.java)
            ?.write(POSIXMODE_EXTENDED_ATTRIBUTE, buffer)
        dosView?.setReadOnly(!mode.contains(PosixFilePermission.OWNER_WRITE))
    }
}

internal fun Shell.chmodImpl(path: Path, fileMode: String, dirMode: String, recursive: Boolean) {
    fun String.actionFromString(): ((Path) -> Unit)? {
        // Three digits are an octal mode like "755" and nine rwx- characters a symbolic one like
        // "rwxr-xr-x". Blank means no change for that kind, and anything else is a relative change
        // like "u+x" for ModeParser.
        val isOctal = length == 3 && all { it.isDigit() }
        val isSymbolic = length == 9 && all { it in "rwx-" }

        return when {
            isOctal -> {
                val set = convertOctalPermissions(this)
                val action: (Path) -> Unit = { path -> path.setPosixMode(set) }
                action
            }
            isSymbolic -> {
                val set = PosixFilePermissions.fromString(this)
                val action: (Path) -> Unit = { path -> path.setPosixMode(set) }
                action
            }
            isBlank() -> null
            else -> {
                // Parsed once, then applied per path to that path's current mode, read without
                // following links.
                val permissionsSet = ModeParser.buildPermissionsSet(this)
                val action: (Path) -> Unit = { path ->
                    path.setPosixMode(
                        permissionsSet.modify(
                            path.getPosixMode(false).ifEmpty { EnumSet.noneOf(PosixFilePermission::class.java) }
                        )
                    )
                }
                action
            }
        }
    }

    val fileApply = fileMode.actionFromString()
    val directoryApply = dirMode.actionFromString()

    if (recursive) {
        log("chmod -R {}:{} {}", fileMode, dirMode, path)
        parallelWalk(path) {
            when {
                // Symlinks are skipped because setting permissions through a link would change its
                // target, possibly outside the walked tree.
                it.isSymbolicLink() -> {}
                it.isDirectory() -> directoryApply?.invoke(it)
                else -> fileApply?.invoke(it)
            }
        }
    } else {
        // The logged mode is chosen by kind even when a directory falls back to the file mode
        // below.
        val permissions = if (path.isDirectory()) dirMode else fileMode
        log("chmod {} {}", permissions, path)
        // A directory without a directory mode falls back to the file mode
        if (path.isDirectory() && directoryApply != null) {
            directoryApply(path)
        } else {
            fileApply?.invoke(path)
        }
    }
}
