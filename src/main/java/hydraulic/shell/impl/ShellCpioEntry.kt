/*
 * Adapts a cpio archive entry for extraction and delegates the standard entry properties to the
 * wrapped entry. Device, network, pipe and socket entries are reported as unsupported by name. A
 * symbolic link's target is read from the archive stream as UTF-8, so symlinkTarget must be called
 * while the stream sits at that entry's data, and only once.
 */
package hydraulic.shell.impl

import java.io.InputStream
import java.nio.file.Path

import kotlin.text.Charsets

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry

internal class ShellCpioEntry(private val cpioEntry: CpioArchiveEntry, private val archiveStream: InputStream) :
    ShellArchiveEntry, ArchiveEntry by cpioEntry {
    override val unsupportedFeature: String? =
        when {
            cpioEntry.isBlockDevice || cpioEntry.isCharacterDevice -> "Device file"
            cpioEntry.isNetwork -> "Network file"
            cpioEntry.isPipe -> "Pipe file"
            cpioEntry.isSocket -> "Socket file"
            else -> null
        }
    override fun symlinkTarget(root: Path): Path? {
        // The link target is stored as the entry's content
        return when {
            cpioEntry.isSymbolicLink -> root.fileSystem.getPath(String(archiveStream.readAllBytes(), Charsets.UTF_8))
            else -> null
        }
    }
    override fun applyPermissions(target: Path) {
        // The cpio mode is a Long, so it is narrowed to Int before conversion.
        target.setPosixMode(convertOctalPermissions(cpioEntry.mode.toInt()))
    }
}
