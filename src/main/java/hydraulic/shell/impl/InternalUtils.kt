/*
 * Path helpers for shell code: rebuilding a path on another FileSystem, following symlink chains
 * to check whether they leave a root, and timing a block with a verbose log.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.nio.file.FileSystem
import java.nio.file.Path
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeToOrNull

/**
 * Copies only the name elements as strings, skipping blank ones, so "/a/b" becomes the target file
 * system's separator followed by a and b.
 */
fun Path.switchFileSystem(targetFS: FileSystem): Path {
    var result = targetFS.getPath(if (isAbsolute) targetFS.separator else "")
    for (part in this) {
        if (part.toString().isNotBlank()) result = result.resolve(part.fileName.toString())
    }
    return result
}

/**
 * Returns the final target of the link chain and whether it lies outside root. It counts as
 * outside when its relative path starts with "..", or when no relative path exists at all, as with
 * different roots.
 */
fun doesSymlinkPointOutsideRoot(entry: Path, root: Path): Pair<Path, Boolean> {
    var potentiallyLinkingEntry = entry
    // A link met twice is a cycle, and the walk stops at it.
    val seen = HashSet<Path>()
    while (potentiallyLinkingEntry.isSymbolicLink() && seen.add(potentiallyLinkingEntry)) {
        val parentOfLinkingEntry = potentiallyLinkingEntry.parent
        // Relative link targets resolve against the link's own folder, not the working directory.
        val link = parentOfLinkingEntry.resolve(potentiallyLinkingEntry.readSymbolicLink())
        potentiallyLinkingEntry = link.normalize()
    }
    val eventualTarget = potentiallyLinkingEntry
    val outsideRoot = eventualTarget.relativeToOrNull(root)?.let { it.first().toString() == ".." } ?: true
    return eventualTarget to outsideRoot
}

/** Runs [block], logging how long the step called [name] took. */
internal inline fun <T> Shell.trace(name: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        logVerbose("$name took {} ms", (System.nanoTime() - start) / 1_000_000)
    }
}
