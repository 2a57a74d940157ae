package hydraulic.shell

import dev.progress4j.api.ProgressReport
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.shell.impl.getPosixModeOrNull
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.time.Instant
import java.util.LinkedList
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink

class Shell(
	path: Path? = null,
	prepareScript: String = "",
	trackDiskUsage: Boolean = shellTrackDiskUsageProperty
): AutoCloseable, ProgressReport.Trackable {
	enum class MarkType { METADATA, CONTENT }

	class NoSuchMarkException(val name: String, val path: Path) : RuntimeException("No mark with the name '$name' was found on $path")

	class TextNotFoundException(val searchingFor: String, val inFile: Path): Exception("Couldn't find a match in $inFile for $searchingFor")

	inner class WgetOptions() {
		/**
		 * Each option must be copied here, or a duplicate silently falls back to its default.
		 * Assigning the timeout and cookie handler below runs their setters, so duplicating also
		 * clears lastHttpClient.
		 */
		internal fun duplicate() = WgetOptions().also { options ->
			options.saveErrors = saveErrors
			options.userAgent = userAgent
			options.diskSpacePaddingBytes = diskSpacePaddingBytes
			options.connectTimeoutSeconds = connectTimeoutSeconds
			// The handler reference is shared, not copied, so cookies set through a duplicate are
			// seen by the original.
			options.cookieHandler = cookieHandler
			// Copied into a new map so the duplicate never shares this map instance.
			options.headers = HashMap(headers)
			options.maxRetries = maxRetries
		}

		/** if an error occurs, keep the content returned in the server anyway (and file created) */
		var saveErrors = false

		/** the user agent that will be send to the server */
		var userAgent = System.getProperty("sun.java.command").split(' ').firstOrNull() ?: "HShell"

		/** ensure the ammount of data specified (at least) is available on disk prior starting */
		var diskSpacePaddingBytes = 10 * 1024 * 1024L

		/** how many seconds to wait for the server to start talking */
		var connectTimeoutSeconds: Int = 10
			set(value) {
				// Drops lastHttpClient so a client built with the old timeout isn't reused.
				// Because this is an inner class, any instance, a duplicate included, clears the
				// one shared field.
				lastHttpClient = null
				field = value
			}

		/** handler to remember cookies from query to query */
		var cookieHandler: CookieHandler = CookieManager.getDefault() ?: CookieManager()
			set(value) {
				// Same reason as the timeout setter: a client holding the previous cookie handler
				// must not be reused.
				lastHttpClient = null
				field = value
			}

		/** specify headers to send to the server */
		var headers: Map<String, String> = HashMap()

		/** number of times to retry in case of an error */
		var maxRetries = 0
	}

	class HttpException(val statusCode: Int, val url: URI): RuntimeException("Server returned $statusCode for $url")

	inner class RunOptions {
		internal fun duplicate() = RunOptions().also { options ->
			options.ignoreExitCodes = ignoreExitCodes
			options.errorLinesToSave = errorLinesToSave
			options.timeout = timeout
			options.runInJVM = runInJVM
			options.logWarningOnFailure = logWarningOnFailure
		}
		var ignoreExitCodes: Boolean = false

		private val errorLinesProperty by intSystemProperty(1000)
		/** number of stderr lines to save (default 1000) */
		var errorLinesToSave: Int = errorLinesProperty

		/** timeout to apply (by default, the maximum number of possible milliseconds) */
		var timeout: Duration = Duration.ofMillis(Long.MAX_VALUE)

		/** run the commands inside this JVM where possible (default true) */
		var runInJVM: Boolean = true

		/** if execution returns a non-zero error code, don't throw exception, just log warning. */
		var logWarningOnFailure: Boolean = false
	}

	inner class TarOptions() {
		internal fun duplicate() = TarOptions().also { options ->
			options.rootDirectory = rootDirectory
			options.userID = userID
			options.groupID = groupID
			options.userName = userName
			options.groupName = groupName
			options.mtime = mtime
		}

		/** if set, everything created will be inside a directory with this name */
		var rootDirectory: String? = null

		/** sets a new owner of the files */
		var userID: Long? = null

		/** sets a new group of the files */
		var groupID: Long? = null

		/** sets a new owner of the files */
		var userName: String? = null

		/** sets a new group of the files */
		var groupName: String? = null

		/** sets a new modification time of the files */
		var mtime: Instant? = null
	}

	inner class ExtractOptions {
		internal fun duplicate() = ExtractOptions().also { options ->
			options.remapSpec = remapSpec
			options.skipSingleRoot = skipSingleRoot
		}
		/** rename specified files */
		var remapSpec: RemapSpec? = null

		/** if the archive contains a single directory, use the contents of the directory without creating subdirectory */
		var skipSingleRoot: Boolean = false
	}

	inner class ZipOptions {
		internal fun duplicate() = ZipOptions().also { options ->
			options.compressionLevel = compressionLevel
		}

		var compressionLevel: CompressionLevel = CompressionLevel.STANDARD
	}

	inner class DiffOptions {
		internal fun duplicate() = DiffOptions().also { options ->
			options.contextSize = contextSize
		}

		/** how many lines of context will be added before and after changes */
		var contextSize: Int = 5
	}

	enum class CompressionLevel { NONE, STANDARD }

	inner class FindOptions() {
		internal fun duplicate() = FindOptions().also { options ->
			options.includeHidden = includeHidden
			options.includeDirectories = includeDirectories
		}

		/** include hidden files and directories? */
		var includeHidden = false

		/** include directories of the results in the search? */
		var includeDirectories = false
	}

	/**
	 * With "a or b", b is asked only when a returns null, so the left side wins.
	 */
	fun interface TreeAnnotator {
		fun annotate(path: Path): String?
		infix fun or(other: TreeAnnotator) = TreeAnnotator { path ->
			annotate(path) ?: other.annotate(path)
		}
	}

	enum class SymlinkFollowing {
		NEVER_FOLLOW, FOLLOW_ARGUMENTS, FOLLOW_EXTERNAL, ALWAYS_FOLLOW
	}

	/**
	 * Symlinks give their target instead of a hash, so the link is never followed. Directories and
	 * other non-regular paths give null.
	 */
	private inner class HashAnnotator(val hashAlgorithm: String): TreeAnnotator {
		override fun annotate(path: Path): String? =
			if (path.isSymbolicLink()) path.readSymbolicLink().toString()
			else if (path.isRegularFile()) hash(path, hashAlgorithm)
			else null
	}

	/** symlink target, or the POSIX permission string when it can be read */
	private object PosixTreeAnnotator : TreeAnnotator {
		/**
		 * Gives null when getPosixModeOrNull finds no mode, so a non-POSIX file system shows no
		 * annotation here.
		 */
		override fun annotate(path: Path): String? =
			if (path.isSymbolicLink()) path.readSymbolicLink().toString()
			else getPosixModeOrNull(path, true)?.let { PosixFilePermissions.toString(it) }
	}

	/** POSIX annotation plus size and modification time, joined with '/' */
	private object MetadataTreeAnnotator : TreeAnnotator {
		/**
		 * A symlink yields only its target. A directory gets permissions and time but no size. A
		 * regular file yields "permissions/size:N/time:T", in that order.
		 */
		override fun annotate(path: Path): String {
			val list = LinkedList<String>()
			PosixTreeAnnotator.annotate(path)?.let { list.add(it) }
			if (!path.isSymbolicLink()) {
				if (path.isRegularFile())
					list.add("size:${path.fileSize()}")
				list.add("time:${path.getLastModifiedTime()}")
			}
			return list.joinToString("/")
		}
	}

	/**
	 * Returns null for every path, so trees built with it carry no annotations.
	 */
	private object NothingTreeAnnotator : TreeAnnotator {
		override fun annotate(path: Path): String? = null
	}

	enum class HardLinkDiskUsageMode { INCLUDED, IGNORED, ONCE }
}
