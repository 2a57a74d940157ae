package hydraulic.shell.impl

import hydraulic.shell.Shell
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.Files
import java.nio.file.Path

/**
 * Every executable named [cmd] on the shell's PATH, in PATH order. A [cmd] with a separator is
 * resolved against the shell's directory instead.
 */
fun Shell.whichImpl(cmd: String): List<Path> {
    val names = if (CurrentOperatingSystem.isRunningOnWindows())
        listOf(cmd) + (ENV["PATHEXT"] ?: ".EXE;.BAT;.CMD").split(';').map { cmd + it.lowercase() }
    else listOf(cmd)
    val dirs = if ('/' in cmd || dir.fileSystem.separator in cmd) listOf(dir) else PATH
    return dirs.flatMap { d -> names.map { d.resolve(it) } }.filter { Files.isRegularFile(it) && Files.isExecutable(it) }.distinct()
}
