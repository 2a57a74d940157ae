package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.patch.Patch
import dev.progress4j.api.ProgressReport
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.treeImpl
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.SortedSet
import java.util.concurrent.ConcurrentSkipListSet
import java.util.function.Function
import kotlin.io.path.Path
import kotlin.io.path.isHidden
import kotlin.io.path.pathString
import kotlin.io.path.relativeTo

/**
 * Settings are mutable fields. Defaults such as find's includeHidden are taken from findOptions on
 * each call, not captured at construction. dir defaults to the working directory, made absolute
 * when the shell is created.
 */
class Shell(
    var dir: Path = Path("").toAbsolutePath(),
    var dryrun: Boolean = false,
    var verbose: Boolean = false,
    var symLinkFollowing: SymlinkFollowing = SymlinkFollowing.FOLLOW_ARGUMENTS,
    var findOptions: FindOptions = FindOptions(),
    var diffOptions: DiffOptions = DiffOptions()
) : AutoCloseable, ProgressReport.Trackable {

    /**
     * How to calculate sizes of hard links in [du]
     */
    enum class HardLinkDiskUsageMode {
        /**
         * Include the size of the referenced file in this file's disk usage
         */
        INCLUDED,

        /**
         * Never count hard linked files
         */
        IGNORED,

        /**
         * Count hard linked files once: The first time one is found by du
         */
        ONCE,
    }

    /**
     * Describes how symbolic links should be followed.
     */
    enum class SymlinkFollowing {
        /**
         * Never follow symbolic links
         */
        NEVER_FOLLOW,

        /**
         * Only follow symbolic links explicitly passed to a shell function.
         */
        FOLLOW_ARGUMENTS,

        /**
         * Follow symbolic links that point outside the specified [dir], otherwise don't.
         */
        FOLLOW_EXTERNAL,

        /**
         * Follow all symbolic links.
         */
        ALWAYS_FOLLOW,
    }

    /**
     * Produces optional text that is added to the nodes of a [tree].
     */
    fun interface TreeAnnotator {
        /**
         * Produce additional information about something for a tree node.
         */
        fun annotate(path: Path): String?

        /**
         * Combine this annotator with another to make an annotator that will try this one first, then try the other.
         */
        infix fun or(other: TreeAnnotator): TreeAnnotator = TreeAnnotator {
            // The first non-null result wins. An empty string counts as a result and stops the
            // fallback to other.
            this.annotate(it) ?: other.annotate(it)
        }
    }

    /**
     * Never produces an annotation.
     */
    private object NothingTreeAnnotator : TreeAnnotator {
        override fun annotate(path: Path): String? = null
    }

    /**
     * Disk usage. Returns the number of bytes that the files and/or directories at [path] take on disk.
     *
     * @param predicate Optional filter for the files to count.
     * @param hardLinkMode How hard linked files are counted.
     */
    @JvmOverloads
    fun du(
        path: String,
        predicate: Function<Path, Boolean>? = null,
        hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE
    ) = du(path(path), predicate, hardLinkMode)

    /**
     * Change the file mode.
     *
     * This uses Unix/POSIX file/directory permissions in their text form, like `rwxr-xr-x`.
     *
     * @param path The file or directory to modify.
     * @param fileMode The permissions for files.
     * @param dirMode The permissions for directories.
     * @param recursive Whether everything under a directory is changed as well. Follows [symLinkFollowing].
     */
    @JvmOverloads
    fun chmod(
        path: Path,
        fileMode: String,
        dirMode: String = "",
        recursive: Boolean = true
    ): Unit = chmodImpl(path, fileMode, dirMode, recursive)

    /**
     * [chmod] but using paths.
     *
     * @see chmod
     */
    @JvmOverloads
    fun chmod(
        path: String,
        fileMode: String,
        dirMode: String = "",
        recursive: Boolean = true
    ): Unit = chmodImpl(path(path), fileMode, dirMode, recursive)

    /**
     * [chmod] but using the Java form of POSIX permissions.
     *
     * @see chmod
     */
    @JvmOverloads
    fun chmod(
        path: String,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true
    ): Unit = chmodImpl(
        path(path),
        PosixFilePermissions.toString(fileMode),
        PosixFilePermissions.toString(dirMode),
        recursive
    )

    /**
     * [chmod] but using the Java form of POSIX permissions.
     *
     * @see chmod
     */
    @JvmOverloads
    fun chmod(
        path: Path,
        fileMode: Set<PosixFilePermission>,
        dirMode: Set<PosixFilePermission>,
        recursive: Boolean = true
    ): Unit = chmodImpl(
        path,
        PosixFilePermissions.toString(fileMode),
        PosixFilePermissions.toString(dirMode),
        recursive
    )

    /**
     * This lets code in a Shell scope write path.permissions. The read still obeys this shell's
     * symLinkFollowing setting at the time of the call.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline val Path.permissions: Set<PosixFilePermission> get() = permissions(this)

    @Suppress("NOTHING_TO_INLINE")
    inline val Path.permissionsAsString: String get() = permissionsAsString(this)

    /**
     * Returns the POSIX permissions of [path].
     * Symbolic links are followed unless [symLinkFollowing] is [SymlinkFollowing.NEVER_FOLLOW].
     */
    fun permissions(path: Path): Set<PosixFilePermission> =
        getPosixMode(path, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)

    /**
     * Returns the POSIX permissions of [path] as text,
     * like the `rw-r--r--` squiggle in `ls` output.
     */
    fun permissionsAsString(path: Path): String =
        permissions(path).let { PosixFilePermissions.toString(it) }

    /**
     * See [permissions]
     */
    fun permissions(path: String): Set<PosixFilePermission> = permissions(path(path))

    /**
     * See [permissionsAsString]
     */
    fun permissionsAsString(path: String): String = permissionsAsString(path(path))

    /**
     * Does nothing. Produces no annotations.
     */
    fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator

    /**
     * Annotates paths with their POSIX attributes.
     */
    fun annotateWithPosix(): TreeAnnotator = PosixTreeAnnotator

    /**
     * Annotates paths with their metadata.
     */
    fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator

    /**
     * Adds content hashes of regular files, using the library's built-in fingerprint.
     */
    fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes("fingerprint")

    /**
     * Adds content hashes of regular files.
     *
     * @param hashAlgorithm [java.security.MessageDigest.getInstance] algorithm name. `fingerprint` uses the one that's built-in for this library.
     */
    @JvmOverloads
    fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator = HashAnnotator(hashAlgorithm)

    /**
     * Combine several annotators into one that will ask them all for an annotation,
     * and join the results together in order with [separator].
     */
    fun combineAnnotators(vararg annotators: TreeAnnotator, separator: String = " "): TreeAnnotator =
        TreeAnnotator { path ->
            annotators.map { it.annotate(path) }.joinToString(separator)
        }

    /**
     * Print a visual hierarchy of directories and files.
     *
     * @param root The directory at the root of the tree.
     * @param color Whether to highlight the files using colors. Only intended for terminal screen output.
     * @param annotator Optional annotator to return text that will be added to nodes of the tree.
     *
     * @return A text representation of the tree.
     */
    @JvmOverloads
    fun tree(root: Path = this.dir, color: Boolean = false, annotator: TreeAnnotator? = null): String =
        treeImpl(root, annotator, color)

    /**
     * See [tree].
     */
    @JvmOverloads
    fun tree(path: String, color: Boolean = false, annotator: TreeAnnotator? = null): String =
        tree(path(path), color, annotator)

    /**
     * Marks persist the letters 'm' and 'c', not ordinals. Reordering these constants does not
     * invalidate stored marks, but adding one needs a letter in calculateMark and a case in
     * modifiedSinceMark.
     */
    enum class MarkType {
        METADATA,
        CONTENT,
    }

    /**
     * Mark a tree with its current state, stored in the `mark.<name>` extended attribute of [path].
     *
     * [MarkType.METADATA] marks are computed from the metadata of the files in the tree, [MarkType.CONTENT]
     * marks from fingerprints of their contents.
     *
     * @see modifiedSinceMark
     */
    fun mark(
        path: Path,
        name: String,
        markType: MarkType,
    ) {
        val mark = calculateMark(path, markType)

        log("Marking $path: $name = $mark")

        xattr(path, "mark.$name", mark)
    }

    /**
     * Shared between [modifiedSinceMark] and [mark]
     *
     * @see modifiedSinceMark
     */
    private fun calculateMark(
        path: Path,
        markType: MarkType
    ): String {
            // The mark is a fingerprint of the whole rendered tree text. Renaming, adding or
            // removing an entry changes it even when no annotation changes.
            val annotator: TreeAnnotator = when (markType) {
                MarkType.METADATA -> MetadataTreeAnnotator
                MarkType.CONTENT -> HashAnnotator("fingerprint")
            }

            // Directories themselves get no annotation, only what they contain.
            val value = fingerprint(
                tree(path, annotator = TreeAnnotator {
                    // Only real directories are skipped. Files.isDirectory follows links, so the
                    // isSymbolicLink check keeps a symlink to a directory annotated like any other
                    // entry.
                    if (!Files.isSymbolicLink(it) && Files.isDirectory(it)) {
                        null
                    } else annotator.annotate(it)
                })
            )

            val mark = when (markType) {
                MarkType.METADATA -> 'm'
                MarkType.CONTENT -> 'c'
            }

        // The stored format is "<type letter>;<fingerprint>", for example "c;<value>".
        // modifiedSinceMark reads the letter before the first ';' to pick the same MarkType when
        // it recomputes.
        return "$mark;$value"
    }

    /**
     * See [mark].
     */
    fun mark(
        path: String,
        name: String,
        markType: MarkType,
    ) {
        mark(path(path), name, markType)
    }

    /**
     * Queries to see if a mark of the specified name has been applied to a tree
     *
     * @see mark
     */
    fun marked(path: Path, name: String): Boolean = xattr(path, "mark.$name") != null

    /**
     * Queries to see if a mark of the specified name has been applied to a tree
     *
     * @see mark
     */
    fun marked(path: String, name: String): Boolean = marked(path(path), name)

    /**
     * A mark with the specified name was not found.
     * @see marked
     */
    class NoSuchMarkException(
        val name: String,
        val path: Path,
    ) : RuntimeException("No mark with the name '$name' was found on $path")

    /**
     * Checks to see if the current state of a path has changed since a mark was taken on it.
     *
     * @param path The thing to scan.
     * @param name The name of the mark.
     * @param update Whether to store the new mark if it differs.
     * @return true if there are any differences, otherwise false.
     * @throws NoSuchMarkException if no such mark exists
     * @see mark
     */
    fun modifiedSinceMark(
        path: Path,
        name: String,
        update: Boolean,
    ): Boolean {
        val key = "mark.$name"

        // A missing mark throws rather than counting as modified, so callers must mark first or
        // check marked().
        val existingMark = xattr(path, key) ?: throw NoSuchMarkException(name, path)
        // If the stored value has no ';', split returns the whole string. Anything other than
        // exactly "m" or "c" then fails below.
        val typeString = existingMark.split(';')[0]

        val type = when (typeString) {
            "m" -> MarkType.METADATA
            "c" -> MarkType.CONTENT
            else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $existingMark")
        }

        // The mark is recomputed with the stored type, so a metadata mark is never compared
        // against a content fingerprint.
        val newMark = calculateMark(path, type)

        // The full strings are compared, type letter included.
        val changed = newMark != existingMark

        // The attribute is rewritten only when the mark differs and update is set. An unchanged
        // tree leaves the stored mark untouched.
        if (changed && update) {
            xattr(path, key, newMark)
        }

        return changed
    }

    /**
     * See notes of [modifiedSinceMark]
     */
    fun modifiedSinceMark(
        path: String,
        name: String,
        update: Boolean,
    ): Boolean = modifiedSinceMark(path(path), name, update)

    /**
     * Find files that match a glob or regex pattern, as understood by [java.nio.file.FileSystem.getPathMatcher].
     * Patterns without a `glob:` or `regex:` prefix are treated as globs.
     *
     * @param pattern A pattern to match. Path separators should be `/`.
     * @param root The working directory to be scanned. Path separators in [pattern] will be replaced using `\\` if the file system uses `\` as separator.
     * @param includeHidden Whether hidden files will be returned.
     * @param includeDirectories Whether the directories between [root] and matching files are returned as well.
     *
     * @return An ordered set of paths matching the pattern.
     */
    @JvmOverloads
    fun find(
        pattern: String,
        root: Path = this.dir,
        includeHidden: Boolean = findOptions.includeHidden,
        includeDirectories: Boolean = findOptions.includeDirectories,
    ): SortedSet<Path> {
        val fullRoot = path(root)

        // A concurrent skip-list set accepts adds from the walk callback without extra locking,
        // keeps paths sorted, and drops duplicates. Duplicates happen when several matches share
        // parent directories. The set is returned as the SortedSet itself.
        val results = ConcurrentSkipListSet<Path>()

        val pattern = if (dir.fileSystem.separator == "\\") {
            pattern.replace("/", """\\""")
        } else {
            pattern
        }

        // A pattern without a "glob:" or "regex:" prefix is treated as a glob. A regex pattern is
        // also altered by the separator replacement above.
        val matcher = fullRoot.fileSystem.getPathMatcher(
            if (pattern.startsWith("glob:") || pattern.startsWith("regex:")) pattern
            else "glob:$pattern"
        )

        parallelWalk(fullRoot) { file ->
            if ((includeHidden || !file.isHidden()) && matcher.matches(fullRoot.relativize(file))) {
                results.add(file)

                if (includeDirectories) {
                    // This walks upward from the match and stops before fullRoot, so the root
                    // itself is never added. For root /a and a match /a/b/c/f.txt, it adds /a/b/c
                    // and /a/b.
                    var traversal = file.parent
                    while (traversal != null && traversal != fullRoot) {
                        results.add(traversal)

                        traversal = traversal.parent
                    }
                }
            }
        }

        return results
    }

    /**
     * Like find, but returns paths relative to [root] that use "/" as path separator.
     *
     * @param pattern A pattern to match. Path separators should be `/`.
     * @param root The working directory to be scanned.
     *
     * @return An ordered list of relative paths matching the pattern.
     */
    @JvmOverloads
    fun findAsStringPaths(
        pattern: String,
        root: String = ".",
    ): List<String> {
        val root = path(root)

        // The results keep find's sorted order. Separators are rewritten to "/", so on a backslash
        // file system a match prints as "a/b.txt".
        return find(
            pattern = pattern,
            root = root,
        )
            .map { it.relativeTo(root).pathString.replace(root.fileSystem.separator, "/") }
    }

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        old: Path,
        new: Path,
        contextSize: Int = diffOptions.contextSize
    ): String {
        // Both files are read fully into memory as UTF-8. Invalid bytes make readAllLines throw.
        // Line terminators are stripped, so files that differ only in CRLF versus LF line endings
        // produce no hunks.
        val oldLines = Files.readAllLines(old, Charsets.UTF_8)
        val newLines = Files.readAllLines(new, Charsets.UTF_8)

        val patch: Patch<String> = DiffUtils.diff(oldLines, newLines)

        // Headers carry only the file names, not their directories. contextSize sets how many
        // unchanged lines surround each hunk.
        return UnifiedDiffUtils.generateUnifiedDiff(
            old.fileName.toString(),
            new.fileName.toString(),
            oldLines,
            patch,
            contextSize
        )
            .joinToLines()
    }

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        oldPath: String,
        newPath: String,
        contextSize: Int = diffOptions.contextSize
    ): String = diff(path(oldPath), path(newPath), contextSize)

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        oldPath: String,
        newPath: Path,
        contextSize: Int = diffOptions.contextSize
    ): String = diff(path(oldPath), newPath, contextSize)

    /**
     * Show the differences between files in unified diff format (like git uses).
     */
    @JvmOverloads
    fun diff(
        oldPath: Path,
        newPath: String,
        contextSize: Int = diffOptions.contextSize
    ): String = diff(oldPath, path(newPath), contextSize)

}
