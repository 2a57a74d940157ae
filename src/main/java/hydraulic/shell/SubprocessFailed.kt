package hydraulic.shell

/**
 * A command exited with a non-zero [exitCode]. [errorLines] holds the last lines it wrote to stderr.
 */
class SubprocessFailed(
    val command: String,
    val arguments: List<String>,
    val exitCode: Int,
    val errorLines: List<String>,
) : Exception(
    "Command failed with exit code $exitCode: ${(listOf(command) + arguments).joinToString(" ")}" +
            errorLines.joinToString("") { "\n  $it" }
) {
    companion object {
        /** Signal names without their SIG prefix, in signal-number order from 1. */
        val SIGNAL_NAMES = listOf(
            "HUP", "INT", "QUIT", "ILL", "TRAP", "ABRT", "BUS", "FPE", "KILL", "USR1", "SEGV", "USR2", "PIPE", "ALRM", "TERM",
            "STKFLT", "CHLD", "CONT", "STOP", "TSTP", "TTIN", "TTOU", "URG", "XCPU", "XFSZ", "VTALRM", "PROF", "WINCH", "IO",
            "PWR", "SYS",
        )
    }
}
