/*
 * Adapts a tar archive entry for extraction and delegates standard properties to the wrapped
 * entry. Hard links, sparse files, devices and FIFOs are named as unsupported, and symbolic link
 * targets come from the entry's link name.
 */
package hydraulic.shell.impl

import hydraulic.utils.os.CurrentOperatingSystem

import java.nio.file.Path
import java.nio.file.Paths

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry

internal class ShellTarEntry(private val tarEntry: TarArchiveEntry) : ShellArchiveEntry,
    ArchiveEntry by tarEntry {
    override val unsupportedFeature: String? =
        when {
            tarEntry.isLink -> "Hard link"
            tarEntry.isSparse -> "Sparse file"
            tarEntry.isBlockDevice || tarEntry.isCharacterDevice -> "Device file"
            tarEntry.isFIFO -> "FIFO"
            else -> null
        }
    override fun symlinkTarget(root: Path): Path? {
        return when {
            tarEntry.isSymbolicLink -> when {
                tarEntry.linkName.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows() -> {
                    // Absolute link targets are placed on the drive of the root path
                    val drive = root.toString().first()
                    Paths.get("$drive:" + tarEntry.linkName.replace('/', '\\'))
                }
                else -> root.fileSystem.getPath(tarEntry.linkName)
            }
            else -> null
        }
    }

    override fun applyPermissions(target: Path) {
        // The tar entry's octal mode bits become the target's permissions.
        target.setPosixMode(convertOctalPermissions(tarEntry.mode))
    }
}
