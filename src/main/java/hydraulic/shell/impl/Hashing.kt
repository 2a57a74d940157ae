/*
 * Computes a hex hash or a fingerprint for a Shell path. Regular files are streamed through a
 * digest with progress reporting, fingerprinted, or fingerprinted by name plus a metadata
 * annotation. Their results can be cached in an extended attribute that records the file's
 * last-modified time. Any other path is rendered as a tree listing with an annotator, with
 * symlinks never followed, and that text is digested.
 */
package hydraulic.shell.impl

import dev.progress4j.utils.ProgressGenerators
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import java.io.InputStream
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile

fun Shell.hashImpl(algorithm: String, path: Path, cache: Boolean = false): String {
    // Common short names map to standard MessageDigest names. Any other name passes through
    // unchanged, so an unknown one fails inside MessageDigest.getInstance.
    val canonicalAlgorithm = when(algorithm.lowercase()) {
        "sha256" -> "SHA-256"
        "sha1" -> "SHA-1"
        "sha2" -> "SHA-256"
        else -> algorithm
    }
    return when {
        path.isRegularFile() -> {
            if (cache) {
                // A valid cached value returns straight from hashImpl and skips all hashing.
                tryReadHashCache(canonicalAlgorithm, path)?.let { return it }
            }
            when(canonicalAlgorithm) {
                Shell.FINGERPRINT -> fingerprint(path)
                Shell.FINGERPRINT_METADATA -> fingerprint("${path.fileName}/${annotateWithMetadata().annotate(path)}")
                else ->
                    hashStreamContents(
                        ProgressGenerators.inputStreamWithProgress(path, progressTracker, "Hashing ${path.fileName}"),
                        canonicalAlgorithm
                    )
            }.also {
                // Metadata fingerprints are never written to the cache, although a cached one is
                // still read.
                if (cache && canonicalAlgorithm != Shell.FINGERPRINT_METADATA)
                    cacheHash(canonicalAlgorithm, path, it)
            }
        }
        else -> {
            val annotator = when(canonicalAlgorithm) {
                Shell.FINGERPRINT_METADATA -> annotateWithMetadata()
                Shell.FINGERPRINT -> annotateWithFingerprints()
                else -> annotateWithHashes(canonicalAlgorithm)
            }
            val previousSymLinkFollowing = symLinkFollowing
            try {
                // The previous setting is restored in the finally block, even if tree throws.
                symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
                // Normalising CRLF to LF makes the same tree give the same digest on any platform.
                val tree = tree(path, annotator = annotator).replace("\r\n", "\n")
                when(canonicalAlgorithm) {
                    Shell.FINGERPRINT, Shell.FINGERPRINT_METADATA -> fingerprint(tree)
                    else -> MessageDigest
                        .getInstance(canonicalAlgorithm)
                        .digest(tree.toByteArray(Charsets.UTF_8))
                        .toHexString()
                }
            } finally {
                symLinkFollowing = previousSymLinkFollowing
            }
        }
    }
}

/**
 * The attribute holds "millis:hash". The hash counts only if the file's current modified time
 * equals those millis. A missing attribute, an unparsable value or any exception gives null, and
 * the caller then recomputes.
 */
private fun Shell.tryReadHashCache(algorithm: String, path: Path): String? {
    return try {
        val xattr = xattr(path, algorithm.lowercase()) ?: return null
        val (lastModified, hash) = xattr.split(':')
        if (path.getLastModifiedTime().toMillis() == lastModified.toLong()) hash else null
    } catch (e: Exception) {
        null
    }
}

/**
 * Storing is best effort: any failure, such as a file system without extended attributes, is
 * ignored.
 */
private fun Shell.cacheHash(algorithm: String, path: Path, hash: String) {
    try {
        val lastModified = path.getLastModifiedTime().toMillis()
        xattr(path, algorithm.lowercase(), "${lastModified}:${hash}")
    } catch (e: Exception) {

    }
}

/**
 * Returns the lowercase-or-whatever hex from toHexString of every byte in the stream, read in 1
 * MiB chunks.
 */
fun hashStreamContents(stream: InputStream, algorithm: String): String = stream.use {
    val digestStream = DigestInputStream(stream, MessageDigest.getInstance(algorithm))
    val buffer = ByteArray(1024 * 1024)
    // Reading the stream through feeds the digest.
    while (digestStream.read(buffer) != -1) {
    }
    // The stream is closed here, and by use when anything fails, so callers must not reuse it.
    digestStream.close()
    digestStream.messageDigest.digest().toHexString()
}
