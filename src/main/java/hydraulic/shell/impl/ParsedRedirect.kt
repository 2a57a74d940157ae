package hydraulic.shell.impl

/**
 * One redirect of a command line: whether it takes stderr, its target (right of > or >>), whether it
 * appends, and the redirect as written.
 */
data class ParsedRedirect(
    val isStdErr: Boolean,
    val target: String,
    val isAppend: Boolean,
    val spec: String,
)
