/*
 * Creates and unpacks archives for the Shell: archiveImpl picks zip or tar writing from the
 * destination name, and extractImpl picks a zip, xar or tarball reader from the file's first
 * bytes. Each reader walks its entries with progress reporting and passes each one, as a
 * ShellArchiveEntry, to extractAnArchiveEntry. That function checks the name, applies remapping
 * and writes directories, files and permissions. One ArchiveExtractionState per archive gathers
 * symlinks and top-level-directory tracking, and finishArchiveExtraction uses it once every entry
 * is done.
 */
package hydraulic.shell.impl

import com.sprylab.xar.FileXarSource
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallel
import hydraulic.utils.error.UserError
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.Date
import java.util.Random
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.extension
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.io.path.setLastModifiedTime
import kotlin.math.abs

/**
 * Lowercase extensions that archiveImpl treats as zip output, so "app.JAR" lowercases to "jar" and
 * is zipped.
 */
val zipExtensions = setOf("zip", "jar")

private fun extractionMessageFor(file: Path): String = "Extracting ${file.fileName}"

/**
 * Chooses the writer from the destination's name: zip or jar extensions go to zip, and a name
 * ending in ".tar" or containing ".tar." goes to tar. For example, "out.tar.xz" contains ".tar."
 * and is tarred, while "out.tgz" matches neither and throws UnsupportedOperationException.
 */
fun Shell.archiveImpl(source: Path, destinationFile: Path) {
    val extension = destinationFile.extension.lowercase()
    val fileName = destinationFile.name.lowercase()
    when {
        zipExtensions.contains(extension) -> zip(source, destinationFile)
        fileName.endsWith(".tar") || fileName.contains(".tar.") -> tar(source, destinationFile)
        else -> throw UnsupportedOperationException(
            "Could not determine archive formats from the extension of ${destinationFile.name}." +
                    " Supported archive formats are zips and tarballs (gz, bz2, Z, xz)."
        )
    }
}

/**
 * Compares the first four bytes with the fixed zip signature; a file shorter than four bytes
 * yields a shorter array, which never matches.
 */
private fun isZip(file: Path): Boolean = file
    .inputStream()
    .buffered()
    .use { stream -> stream.readNBytes(4).contentEquals(byteArrayOf(0x50, 0x4b, 0x03, 0x04)) }

/**
 * The same four-byte signature check as isZip, but against the xar signature.
 */
private fun isXar(file: Path): Boolean = file
    .inputStream()
    .use { stream -> stream.readNBytes(4).contentEquals(byteArrayOf(0x78, 0x61, 0x72, 0x21)) }

/**
 * The format comes from the file's content, not its name: zip is tested first, then xar, and
 * anything else is tried as a tarball. An explicit destination is resolved against dir and
 * normalized. Without one, a name ending in ".zip" (case-sensitive) extracts into a path named
 * after the file minus its extension, so "app.zip" goes to "app", and any other archive goes
 * straight into dir.
 */
fun Shell.extractImpl(file: Path, destinationDirectory: Path?, options: Shell.ExtractOptions) {
    verifyIsExistingFile(file)
    val name = file.name
    val dest: Path = when {
        destinationDirectory != null -> (dir / destinationDirectory).normalize()
        name.endsWith(".zip") -> path(name.substringBeforeLast("."))
        else -> dir
    }
    mkdir(dest)
    log("unzip {} {}", file, dest)

    if (isZip(file)) {
        extractZipFile(file, dest, name, options)
    } else if (isXar(file)) {
        extractXarFile(file, dest, name, options)
    } else {
        extractTarball(file, dest, name, options)
    }
}

private fun Shell.extractXarFile(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()
    // Directory entries are skipped because extractAnArchiveEntry creates every file's parent
    // directories anyway.
    ProgressGenerators.forEachWithProgress(FileXarSource(file.toFile()).entries, progressTracker, extractionMessageFor(file)) { entry ->
        if (!entry.isDirectory) {
            entry.inputStream.use { stream ->
                extractAnArchiveEntry(ShellXarEntry(entry), name, state, dest, options?.remapSpec) { stream }
            }
        }
    }
    finishArchiveExtraction(state, options, dest)
}

private fun Shell.extractZipFile(
    file: Path,
    dest: Path,
    name: String,
    options: Shell.ExtractOptions?
) {
    val state = ArchiveExtractionState()
    // Entries are copied into a list first so forEachWithProgress knows the total count; each
    // entry's stream is closed after its extraction.
    ZipFile(FileChannel.open(file, StandardOpenOption.READ)).use { zipFile ->
        val entries: List<ZipArchiveEntry> = Collections.list(zipFile.entries)
        ProgressGenerators.forEachWithProgress(entries, progressTracker, extractionMessageFor(file)) { entry ->
            zipFile.getInputStream(entry).use { stream ->
                extractAnArchiveEntry(
                    ShellZipEntry(entry, stream),
                    name,
                    state,
                    dest,
                    options?.remapSpec
                ) { stream }
            }
        }

    }
    finishArchiveExtraction(state, options, dest)
}

private fun Shell.extractTarball(
    file: Path,
    dest: Path,
    name: String,
    options: Shell.ExtractOptions?
) {
    val state = ArchiveExtractionState()
    // The 2 MiB buffer supports mark and reset, which the compressor auto-detection below needs to
    // peek at the header and rewind.
    ProgressGenerators.inputStreamWithProgress(file, progressTracker, extractionMessageFor(file))
        .buffered(2 * 1024 * 1024)
        .use { stream ->
            // Figure out if we're in a compression wrapper format or not.
            val archive: ArchiveInputStream = try {
                // If the stream is gzip, bzip2, xz or another known wrapper, the decompressed
                // stream is what gets sniffed for the archive format.
                openTarballArchive(file, dest, name, CompressorStreamFactory().createCompressorInputStream(stream))
            } catch (e: CompressorException) {
                // No compressor signature was recognised, so the raw stream is treated as an
                // uncompressed archive.
                openTarballArchive(file, dest, name, stream)
            }
            val remapSpec = options?.remapSpec
            // Holds the entry being read so the catch below can name it; it stays null if reading
            // the first header fails.
            var entry: ArchiveEntry? = null
            try {
                while (archive.nextEntry.also { entry = it } != null) {
                    if (!archive.canReadEntryData(entry!!)) {
                        throw UserError(
                            "Unable to read ${entry!!.name} from $name, check for corrupted archive or exotic features."
                        )
                    }
                    // Entries are handed over in stream order, and the lambda returns the archive
                    // stream itself, which yields only the current entry's data.
                    val shellEntry = ShellArchiveEntry.fromEntry(entry!!, archive)
                    extractAnArchiveEntry(shellEntry, name, state, dest, remapSpec) { archive }
                }
            } catch (e: Exception) {
                // Every exception, including the UserError above and interruption, is rethrown as
                // an IOException that names the entry being read.
                throw IOException("Extraction failed whilst reading ${entry?.name ?: "first entry [unknown name]"}", e)
            }
        }
    finishArchiveExtraction(state, options, dest)
}

/**
 * Symlinks are created only here, after every regular file and directory has been written.
 * Flattening runs only when every entry shared one top-level component and the caller asked for
 * skipSingleRoot.
 */
private fun Shell.finishArchiveExtraction(state: ArchiveExtractionState, options: Shell.ExtractOptions?, dest: Path) {
    createSymlinkFarm(state.symlinks)
    if (state.singleRoot && options != null && options.skipSingleRoot) {
        // The random suffix makes a clash with an existing name in dest unlikely; abs keeps the
        // number free of a minus sign.
        val temp = dest / "tmp-${abs(Random().nextLong())}"
        val root = dest / state.lastRoot!!
        // macOS bundles only contain one root but if we do this move and drop part of it, it makes the contents
        // unloadable. So we use a heuristic here.
        if (root.fileName.toString() == "Contents" && (root / "Home").isDirectory()) {
            log("Not renaming single root because it looks like the root of a macOS bundle.")
            return
        }
        // The root can be missing when every entry under it was excluded by remapping or the
        // archive had nothing to write.
        if (root.notExists()) {
            // Transparently do nothing
            log("No files were left in the single root directory, probably an empty archive or remap rules are the cause (there were ${state.numExclusions} remap exclusions)")
        } else if (root.isDirectory()) {
            // Renaming first frees the root's own name in dest before mv is called with the
            // temporary directory; a root that is a plain file is left alone.
            root.moveTo(temp)
            mv(temp, dest)
        }
    }
}

/**
 * Also handles remapping.
 */
private fun Shell.extractAnArchiveEntry(
    entry: ShellArchiveEntry,
    name: String, // Archive name
    state: ArchiveExtractionState,
    dest: Path,
    remapSpec: RemapSpec?,
    archiveStream: () -> InputStream
) {
    // Checked once per entry, so an interrupted thread stops between entries; Thread.interrupted
    // also clears the interrupt flag.
    if (Thread.interrupted()) throw InterruptedException()
    // Absolute names are rejected, and so are names that change under normalization, e.g. "a/../b"
    // becomes "b" and throws, and so do names that still climb out with a leading "..", e.g. "../b".
    // A name that normalizes to blank is let through and skipped below.
    val path: Path = try {
        // A leading "./", common in tarballs, is dropped first, so "./bin/tool" is checked as
        // "bin/tool".
        val relPath = Paths.get(entry.name.removePrefix("./"))
        if (relPath.isAbsolute) throw Exception("Absolute path but archives should only contain relative paths: $relPath")
        val normalized = relPath.normalize().toString()
        if (normalized != relPath.toString() && !normalized.isBlank() || relPath.normalize().startsWith(".."))
            throw Exception("Path changed during normalization, possible attack? $relPath became $normalized")
        relPath
    } catch (e: Exception) {
        throw UserError("Entry in $name has a bad file name: ${entry.name}, check for wrong operating system?", e)
    }
    // Entries such as "./" reduce to an empty path and have nothing to write.
    if (path.toString().isBlank()) {
        return
    }
    // Track whether all entries share a single top-level directory.
    if (state.lastRoot == null) {
        state.lastRoot = path.first().switchFileSystem(dest.fileSystem)
    } else if (state.singleRoot && "${state.lastRoot}" != path.first().toString()) {
        state.singleRoot = false
    }

    // The spec sees the path joined with "/" whatever the platform separator is, so a rule can map
    // "pkg/bin/tool" to "bin/tool" and write to dest/bin/tool. A null result means the entry is
    // excluded and counted.
    val target: Path = if (remapSpec != null) {
        val str = path.joinToString("/")
        remapSpec.map(str)?.let { remapped ->
            logVerbose("Remapped $str to $remapped")
            dest / remapped
        } ?: run {
            logVerbose("unzip: skipping due to remap spec exclusion: {}", path)
            state.numExclusions += 1
            return // continue
        }
    } else {
        dest / path
    }

    // Unsupported entries still count toward root tracking above, but nothing is written for them.
    if (entry.unsupportedFeature != null) {
        Logger.warn { "Skipping archive entry as this type of file is not yet supported: $path: ${entry.unsupportedFeature}" }
        return // continue to next entry
    }

    val symlinkTarget = entry.symlinkTarget(dir.root)

    if (entry.isDirectory) {
        target.createDirectories()
    } else {
        target.parent.createDirectories()
        // Links are recorded rather than created here, so later entries cannot be written through
        // a link made earlier in the same archive.
        if (symlinkTarget != null) {
            state.symlinks[target] = symlinkTarget
        } else {
            val message = extractionMessageFor(target)
            trace(message) {
                target.outputStream(
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
                ).buffered().use { stream ->
                    archiveStream().fasterTransferTo(stream)
                }
            }
            // Set after the output stream is closed; setting it before writing would be
            // overwritten by the write itself.
            target.setLastModifiedTime(FileTime.fromMillis(entry.lastModifiedDate.time))
        }
    }
    // Permissions are skipped for symlinks, since a chmod on a link path would act on whatever it
    // points to.
    if (symlinkTarget == null) {
        entry.applyPermissions(target)
    }
}

/**
 * The archive is written to a hidden ".tmp-" sibling and moved over the destination only after
 * tar.finish succeeds. On any failure the temporary file is deleted and the exception rethrown, so
 * an existing destination is left untouched. The destination path is returned.
 */
fun Shell.tarImpl(destination: Path, source: Path, options: Shell.TarOptions): Path {
    val tmpFile = destination.parent / ".tmp-${destination.fileName}"
    return try {
        val tmpFileStr: String = tmpFile.fileName.toString()
        // The extension decides compression: "site.tar.gz" gives ".tmp-site.tar.gz", which ends
        // with ".tar.gz" and selects GZIP, while ".tar" selects no compressor.
        val codecSpecifier: String? = getTarCodecFromExtension(tmpFileStr.lowercase(), tmpFile)
        tmpFile.outputStream().buffered().let { stream ->
            val compressed: OutputStream =
                if (codecSpecifier != null) CompressorStreamFactory().createCompressorOutputStream(
                    codecSpecifier,
                    stream
                ) ?: stream
                else stream
            TarArchiveOutputStream(compressed).use { tar ->
                tar.setAddPaxHeadersForNonAsciiNames(true)
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)

                var reportProgress = ProgressReport.create("Creating ${destination.fileName}", 1, 0, ProgressReport.Units.BYTES)

                progressTracker.report(reportProgress)

                // Sizes are gathered up front so the progress total is known before any bytes are
                // written; directories and symlinks count as zero.
                val filesAndSizes = walkImpl(source).use { s -> s.safeParallel().map { it.pathWithSize() }.toList() }
                val totalBytes = filesAndSizes.map { it.second }.sum()

                // An empty tree would give a total of 0, so 1 is used instead to keep the expected
                // total positive.
                reportProgress = reportProgress.withExpectedTotal(if (totalBytes == 0L) 1L else totalBytes)
                progressTracker.report(reportProgress)

                for ((file, size) in filesAndSizes) {
                    // If a root directory name is given, prepend it to all filepaths.
                    val prefix = options.rootDirectory?.let { "$it/" } ?: ""
                    // With rootDirectory "app", source/bin/x becomes "app/bin/x". If the walk
                    // yields source itself, it relativizes to an empty name, which is skipped when
                    // there is no prefix and becomes "app/" when there is one.
                    val relPath = prefix + file.relativeTo(source)
                    if (relPath.isBlank()) {
                        // TODO: Understand why this happened.
                        continue
                    }
                    val isDirectory = file.isDirectory()
                    val isSymlink = file.isSymbolicLink()
                    val tarEntry: TarArchiveEntry = when {
                        isSymlink -> {
                            TarArchiveEntry(relPath, TarConstants.LF_SYMLINK).apply {
                                // Link targets are written with forward slashes and a leading "c:"
                                // removed, so "c:\tools\a" is stored as "/tools/a".
                                linkName = file.readSymbolicLink().toString().replace('\\', '/').removePrefix("c:")
                            }
                        }
                        else -> TarArchiveEntry(file, relPath)
                    }
                    // A fixed mtime in options overrides every entry; otherwise the link's or
                    // file's own time is read without following links.
                    tarEntry.modTime = Date.from(options.mtime ?: file.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS).toInstant())
                    options.userID?.let(tarEntry::setUserId)
                    options.groupID?.let(tarEntry::setGroupId)
                    options.userName?.let(tarEntry::setUserName)
                    options.groupName?.let(tarEntry::setGroupName)
                    // The type bits as the tar format has them: 040000 for a directory, 0100000 for a file.
                    if (isDirectory && !isSymlink)
                        tarEntry.mode = file.getPosixMode(false).mode or UnixStat.DIR_FLAG
                    else
                        tarEntry.mode = file.getPosixMode(false).mode or UnixStat.FILE_FLAG
                    tar.putArchiveEntry(tarEntry)

                    // Only regular files carry data. For example, files of 100 and 300 bytes give
                    // a total of 400, and after the first copy the report advances to 100.
                    if (!isDirectory && !isSymlink) {
                        ProgressGenerators.withProgress(file.inputStream(), progressTracker, reportProgress).use { stream ->
                            stream.fasterTransferTo(tar)
                        }
                        reportProgress = reportProgress.withIncremented(size)
                    }
                    tar.closeArchiveEntry()
                }
                // Writes the tar end-of-archive records; closing through use then also closes the
                // compressor and the file stream.
                tar.finish()
            }
        }
        tmpFile.moveTo(destination, overwrite = true)
    } catch (e: Exception) {
        // Don't leave a half-finished tarball behind.
        tmpFile.deleteIfExists()
        throw e
    }
}

/**
 * Matches the lowercased name by suffix; any suffix not listed, such as ".tgz", throws instead of
 * guessing.
 */
private fun getTarCodecFromExtension(tmpFileStr: String, tmpFile: Path): String? = when {
    tmpFileStr.endsWith(".tar") -> null
    tmpFileStr.endsWith(".tar.gz") -> CompressorStreamFactory.GZIP
    tmpFileStr.endsWith(".tar.bz2") -> CompressorStreamFactory.BZIP2
    tmpFileStr.endsWith(".tar.z") -> CompressorStreamFactory.Z
    tmpFileStr.endsWith(".tar.xz") -> CompressorStreamFactory.XZ
    tmpFileStr.endsWith(".tar.zstd") -> CompressorStreamFactory.ZSTANDARD
    else -> throw UnsupportedOperationException("Unknown tarball archive extension: $tmpFile")
}

private fun Shell.openTarballArchive(
    file: Path,
    dest: Path,
    name: String,
    stream: InputStream
): ArchiveInputStream {
    return try {
        val bufStream = stream.buffered()
        // Detection reads the header and resets the buffered stream, so the returned archive
        // stream still starts at the first entry.
        val format = ArchiveStreamFactory.detect(bufStream)
        log("unzip {} {} (detected {} format)", file, dest, format)
        ArchiveStreamFactory().createArchiveInputStream(format, bufStream)
    } catch (e: ArchiveException) {
        // Only an ArchiveException becomes this UserError, which lists every archive and
        // compressor format name available at runtime.
        val supportedFormats =
            ArchiveStreamFactory.findAvailableArchiveInputStreamProviders().keys +
                    CompressorStreamFactory.findAvailableCompressorInputStreamProviders().keys
        throw UserError(
            "Don't know how to unpack file $name\n" +
                    "Supported formats are: ${supportedFormats}"
        )
    }
}

/**
 * Pairs each path with its byte size; directories, symlinks and other non-regular files report 0
 * because links are not followed.
 */
private fun Path.pathWithSize(): Pair<Path, Long> =
    Pair(this, if (this.isRegularFile(LinkOption.NOFOLLOW_LINKS)) this.fileSize() else 0L)
