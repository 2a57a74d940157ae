// Stand-in for Hydraulic's own OS utilities, which no registry serves: only the members this library calls.
package hydraulic.utils.os

/** The operating system this JVM runs on. */
object CurrentOperatingSystem {
    private val name = System.getProperty("os.name").lowercase()

    fun isRunningOnWindows() = name.startsWith("windows")

    fun isRunningOnMac() = name.startsWith("mac")

    fun isRunningOnLinux() = name.startsWith("linux")
}

object OperatingSystemPaths {
    /** The user's home directory. */
    val home: String get() = System.getProperty("user.home")
}
