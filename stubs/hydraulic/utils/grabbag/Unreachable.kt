// Stand-in for Hydraulic's own utilities, which no registry serves: only the members this library calls.
package hydraulic.utils.grabbag

/** Marks a state the code should never reach. */
fun unreachable(message: String): Nothing = throw IllegalStateException("Unreachable: $message")
