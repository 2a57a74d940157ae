/*
 * Adapts an ar archive entry for extraction: it never yields a symbolic link target and applies
 * the entry's octal mode as permissions.
 */
package hydraulic.shell.impl

import java.nio.file.Path

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveEntry

internal class ShellArEntry(private val arEntry: ArArchiveEntry) : ShellArchiveEntry, ArchiveEntry by arEntry {

    override fun symlinkTarget(root: Path): Path? = null
    override fun applyPermissions(target: Path) {
        target.setPosixMode(convertOctalPermissions(arEntry.mode))
    }
}
