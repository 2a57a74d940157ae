// Stand-in for Hydraulic's own hashing utilities, which no registry serves: only the members this library calls.
package hydraulic.utils.hashing

import hydraulic.kotlin.utils.text.toHexString
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

/** A hex fingerprint of the file's contents. */
fun fingerprint(file: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(Files.newInputStream(file), digest).use { it.transferTo(java.io.OutputStream.nullOutputStream()) }
    return digest.digest().toHexString()
}

/** A hex fingerprint of the text's UTF-8 bytes. */
fun fingerprint(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).toHexString()
