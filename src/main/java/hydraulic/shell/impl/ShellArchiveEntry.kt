package hydraulic.shell.impl

import java.io.InputStream
import java.nio.file.Path
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

/** An archive entry as extraction sees it, whatever the archive format. */
interface ShellArchiveEntry : ArchiveEntry {
    /** What kind of entry this is when it can't be extracted, such as "Device file"; null when it can. */
    val unsupportedFeature: String? get() = null

    /** Where the entry links to when it's a symbolic link, read on the file system of [root]; otherwise null. */
    fun symlinkTarget(root: Path): Path?

    /** Gives the extracted file at [target] the entry's permissions. */
    fun applyPermissions(target: Path)

    companion object {
        /** Wraps a tar, zip, ar or cpio [entry] read from [archiveStream]. */
        fun fromEntry(entry: ArchiveEntry, archiveStream: InputStream): ShellArchiveEntry = when (entry) {
            is TarArchiveEntry -> ShellTarEntry(entry)
            is ZipArchiveEntry -> ShellZipEntry(entry, archiveStream)
            is ArArchiveEntry -> ShellArEntry(entry)
            is CpioArchiveEntry -> ShellCpioEntry(entry, archiveStream)
            else -> throw UnsupportedOperationException("Unsupported archive entry type: ${entry.javaClass.name}")
        }
    }
}
