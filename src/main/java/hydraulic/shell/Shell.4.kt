package hydraulic.shell

import dev.progress4j.api.ProgressReport
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.truncate
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.shell.impl.tarImpl
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.util.Random
import java.util.function.Consumer
import java.util.function.Function
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesViewOrNull
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isWritable
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.text.Charsets
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet

/**
 * Shell-like file operations, resolving relative paths against a working directory.
 */
class Shell(
	/**
	 * Directory that relative file references are resolved against
	 */
	private var dir: Path,
	private var symLinkFollowing: SymlinkFollowing,
) : AutoCloseable, ProgressReport.Trackable {
	var copyOptions: CopyOptions = CopyOptions()
	var tarOptions: TarOptions = TarOptions()

	enum class HardLinkDiskUsageMode {
		/**
		 * Hard links will be included when calculating disk usage.
		 */
		INCLUDED,

		/**
		 * Hard links will not be included when calculating disk usage
		 */
		IGNORED,

		/**
		 * Hard links will only be calculated for the first time encountered
		 */
		ONCE,
	}

	enum class SymlinkFollowing {
		NEVER_FOLLOW,
		FOLLOW_ARGUMENTS,
		FOLLOW_EXTERNAL,
		ALWAYS_FOLLOW,
	}

	class TextNotFoundException(
		val searchingFor: String,
		val inFile: Path,
	) : Exception("Couldn't find a match in $inFile for $searchingFor")

	/**
	 * Copy; a [dest] ending in a separator is treated as a directory
	 */
	fun cp(source: Path, dest: String) {
		/**
		 * Accepts '/' as well as the platform separator, so "out/" marks a directory on Windows
		 * too.
		 */
		val destIsDir = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
		cpImpl(
			this,
			source,
			path(dest),
			"Preparing to copy file tree",
			"Copying %d file(s)",
			copyOptions.remapSpec,
			destIsDir,
		)
	}

	/**
	 * Resolves [source] relative to the working directory
	 */
	fun cp(source: String, dest: Path) = cpImpl(
		this,
		path(source),
		dest,
		"Preparing to copy file tree",
		"Copying %d file(s)",
		copyOptions.remapSpec,
		false,
	)

	/**
	 * Packs the [source] tree into the tar file [destination].
	 */
	fun tar(source: Path, destination: Path): Path = tarImpl(this, destination, source, tarOptions)

	/**
	 * Resolves string paths relative to the working directory
	 */
	fun tar(source: String, destination: String): Path = tar(path(source), path(destination))

	fun tar(source: Path, destination: String): Path = tar(path(source), path(destination))

	fun tar(source: String, destination: Path): Path = tar(path(source), path(destination))

	/**
	 * Archives the [source] tree into [destinationFile].
	 */
	fun archive(source: Path, destinationFile: Path) = archiveImpl(this, source, destinationFile)

	fun archive(source: String, destinationFile: String) = archive(path(source), path(destinationFile))

	fun archive(source: Path, destinationFile: String) = archive(source, path(destinationFile))

	fun archive(source: String, destinationFile: Path) = archive(path(source), destinationFile)

	fun read(path: Path): String = path(path).readText()

	fun read(path: String): String = path(path).readText()

	fun readLines(path: Path): List<String> = java.nio.file.Files.readAllLines(path(path), Charsets.UTF_8)

	fun readLines(path: String): List<String> = java.nio.file.Files.readAllLines(path(path), Charsets.UTF_8)

	fun write(to: Path, text: String): Path {
		// Appends a newline only when missing, so "a" is written as "a\n" and "a\n" is left
		// unchanged.
		val t = text + if (!text.endsWith("\n")) "\n" else ""
		val path = write(path(to), t.toByteArray(Charsets.UTF_8))
		log("Written to $path\n${text.truncate(fileSummaryLength, "… (truncated)")}")
		return path
	}

	fun write(to: String, text: String) = write(path(to), text)

	fun write(to: Path, lines: Iterable<Any?>) = write(path(to), lines.joinToLines())

	fun write(to: String, lines: Iterable<Any?>) = write(path(to), lines.joinToLines())

	@Throws(IOException::class)
	fun write(to: String, data: ByteArray) = write(path(to), data)

	@Throws(IOException::class)
	fun write(to: Path, data: ByteArray): Path {
		if (!to.parent.isDirectory()) to.parent.createDirectories()

		if (to.exists() && !to.isWritable()) throw IOException("$to is not writable.")

		// The mode is read before the replace, because the moved-in temp file carries its own
		// default permissions and the old mode is otherwise lost.
		val permissions = if (to.exists()) to.getPosixModeOrNull(followSymlinks = this.symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW) else null
		// The temp file sits beside the target so the move below is a rename within one directory.
		// The random suffix keeps concurrent writers from sharing a temp name.
		val temp = to.parent / ".tmp-${abs(Random().nextLong())}"
		try {
			FileChannel.open(temp, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { c ->
				c.write(ByteBuffer.wrap(data))
			}
			temp.moveTo(to, StandardCopyOption.REPLACE_EXISTING)

			if (permissions != null) {
				to.chmod(permissions, emptySet())
			}

			// Dot-prefixed names are marked hidden where the file system offers DOS attributes.
			// Elsewhere the view is null and nothing happens.
			if (to.fileName.toString()[0] == '.') {
				val a = to.fileAttributesViewOrNull<DosFileAttributeView>()
				if (a != null) {
					a.setHidden(true)
				}
			}
		} finally {
			// After a successful move the temp file is gone and this does nothing. It only cleans
			// up when the write or the move threw.
			temp.deleteIfExists()
		}
		return to
	}

	/**
	 * Ensures that the entire lambda [block] is executed under the lock (inefficiently)
	 */
	fun edit(
		textFile: Path,
		charset: Charset = Charset.defaultCharset(),
		block: (StringBuilder) -> Unit,
	) {
		FileChannel.open(textFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { channel ->
			if (channel.size() > 2L * 1024 * 1024 * 1024) throw IOException("File too large to edit: $textFile")
			// The lock spans the read, the block, the truncate and the write, so no other locking
			// writer sees a half-edited file.
			channel.lock().use {
				val b = StringBuilder(channel.size().toInt())
				val buf = ByteBuffer.allocate(1024 * 1024)
				while (channel.read(buf) != -1) {
					b.append(String(buf.array(), 0, buf.position(), charset))
					buf.clear()
				}
				block(b)
				// Truncating also moves the channel position from end-of-file back to 0, so the
				// write starts at the beginning.
				channel.truncate(0)
				val s = b.toString()
				channel.write(ByteBuffer.wrap(s.toByteArray(charset)))
			}
		}
	}

	fun edit(textFile: String, charset: String = "UTF-8", block: (StringBuilder) -> Unit) =
		edit(path(textFile), Charset.forName(charset), block)

	@JvmOverloads
	fun edit(textFile: String, charset: String = "UTF-8", block: Consumer<StringBuilder>) =
		edit(path(textFile), Charset.forName(charset), block::accept)

	@Throws(TextNotFoundException::class)
	fun sed(
		textFile: Path,
		regex: Regex,
		charset: Charset = Charsets.UTF_8,
		mustMatch: Boolean = true,
		editBlock: (MatchResult) -> String,
	) {
		var found = false
		edit(textFile, charset) {
			// sub runs first so it is always evaluated. Once set, found stays true.
			found = regex.sub(it, editBlock) || found
		}
		// Thrown only after edit has written the text back, so the file has already been
		// rewritten.
		if (mustMatch && !found) throw TextNotFoundException(regex.toString(), textFile)
	}

	/**
	 * MULTILINE makes ^ and $ match at each line rather than only at the ends of the file.
	 */
	@Throws(TextNotFoundException::class)
	fun sed(
		textFile: String,
		regex: String,
		charset: String = "UTF-8",
		mustMatch: Boolean = true,
		editBlock: (MatchResult) -> String,
	) = sed(path(textFile), Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), mustMatch, editBlock)

	@Throws(TextNotFoundException::class)
	fun sed(
		textFile: Path,
		regex: String,
		charset: String = "UTF-8",
		mustMatch: Boolean,
		editBlock: (MatchResult) -> String,
	) = sed(textFile, Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), mustMatch, editBlock)

	/**
	 * Does not lazily calculate the disk-usage
	 */
	@JvmOverloads
	fun du(
		path: Path = dir,
		predicate: Function<Path, Boolean>? = null,
		hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE,
	): Long {
		val p = path(path)
		val isFile = p.isRegularFile()
		// A regular file returns its size directly, without applying the predicate or the
		// hard-link mode.
		if (isFile) return p.fileSize()
		// Throws IllegalStateException for a path that is neither a regular file nor a directory,
		// such as one that doesn't exist.
		check(p.isDirectory())
		log("du {}", p)
		return Files.walk(p).use { w ->
			val hardLinkSet = LongHashSet()
			var firstHardLink = true
			w.mapToLong {
				when (hardLinkMode) {
					// Any file with two or more links counts as zero bytes.
					HardLinkDiskUsageMode.IGNORED -> if (it.linkCount >= 2) return@mapToLong 0L
					HardLinkDiskUsageMode.INCLUDED -> {
					}

					HardLinkDiskUsageMode.ONCE -> if (it.linkCount >= 2) {
						val id = it.hardLinkInodeNumber
						if (!hardLinkSet.add(id) || firstHardLink) {
							return@mapToLong 0L
						}
						firstHardLink = false
					}
				}
				if (predicate == null || predicate.apply(it)) {
					it.fileSize()
				} else {
					0
				}
			}.sum()
		}
	}

}
