/*
 * Adapts a Commons Compress zip entry to ShellArchiveEntry. The symlink target is read from the
 * entry's data and must stay under the extraction root. A stored UNIX mode is applied to the
 * extracted file.
 */
package hydraulic.shell.impl

import java.io.IOException
import java.io.InputStream
import java.nio.file.Path

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

/** Adapter class for zip entries. */
internal class ShellZipEntry(
    private val zipEntry: ZipArchiveEntry,
    private val archiveStream: InputStream
) : ShellArchiveEntry, ArchiveEntry by zipEntry {

    // ArchiveEntry, the name, size, kind and time included, is satisfied by delegation.

    override fun symlinkTarget(root: Path): Path? {
        if (!zipEntry.isUnixSymlink) return null

        // The link target is the entry's data, read to the end of archiveStream.
        val target = root.fileSystem.getPath(String(archiveStream.readAllBytes()))
        val base = root.toAbsolutePath().normalize()
        val linkParent = base.resolve(zipEntry.name).normalize().parent ?: base
        val resolved = linkParent.resolve(target).normalize()
        // E.g. link a/l with target ../../x resolves above base and throws; an accepted target is
        // returned as written, not resolved.
        if (!resolved.startsWith(base)) {
            throw IOException("Symlink entry '${zipEntry.name}' points outside of $base: $target")
        }
        return target
    }


    override fun applyPermissions(target: Path) {
        // A mode of 0 is treated as no stored mode, so the file keeps its permissions.
        if (zipEntry.unixMode != 0) {
            target.setPosixMode(convertOctalPermissions(zipEntry.unixMode))
        }
    }
}
