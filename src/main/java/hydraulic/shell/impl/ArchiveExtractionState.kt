package hydraulic.shell.impl

import java.nio.file.Path

/**
 * What one extraction has learnt so far: the symlinks still to make (link to target), whether every
 * entry shares the top directory [lastRoot], and how many entries the remap spec excluded.
 */
class ArchiveExtractionState {
    val symlinks = HashMap<Path, Path>()
    var singleRoot = true
    var lastRoot: Path? = null
    var numExclusions = 0
}
