/*
 * Reports a failed shell connection and strips any password from the URI before it appears in the
 * message or in the attemptedURI property.
 */
package hydraulic.shell

import java.net.URI

class ShellLoginFailedException(
    attemptedURI: URI,
    message: String? = null,
    cause: Throwable? = null
) : RuntimeException(message ?: "Could not connect to ${scrub(attemptedURI)}: ${cause?.message}", cause) {
    /** The URI that was tried, without any password. */
    val attemptedURI: URI = scrub(attemptedURI)

    private companion object {
        // Keeps only the user-info text before the first colon, so "user:secret" becomes "user".
        // The URI is then rebuilt from its other parts.
        private fun scrub(uri: URI): URI {
            val newUserInfo = when(val userInfo = uri.userInfo) {
                null -> null
                else -> userInfo.substringBefore(':')
            }
            return URI(uri.scheme, newUserInfo, uri.host, uri.port, uri.path, uri.query, uri.fragment)
        }
    }
}
