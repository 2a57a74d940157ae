/*
 * Maps a xar entry onto the common entry interface, so xar extraction can follow the same path as
 * the other formats.
 */
package hydraulic.shell.impl

import com.sprylab.xar.XarEntry
import java.nio.file.Path
import java.util.Date

/** Adapter class for xar entries, which carry no symbolic links. */
internal class ShellXarEntry(private val xarEntry: XarEntry) : ShellArchiveEntry {
    override fun getName(): String = xarEntry.name
    override fun getSize(): Long = xarEntry.size
    override fun isDirectory(): Boolean = xarEntry.isDirectory
    override fun getLastModifiedDate(): Date = xarEntry.time ?: Date(0)

    override fun symlinkTarget(root: Path): Path? = null

    override fun applyPermissions(target: Path) {
        // Entries without a mode keep the permissions they were created with.
        xarEntry.mode?.let { target.setPosixMode(convertOctalPermissions(it)) }
    }
}
