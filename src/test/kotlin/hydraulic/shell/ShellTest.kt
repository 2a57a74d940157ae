package hydraulic.shell

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShellTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `a shell writes a file and runs a command that reads it`() {
        Shell.at(tmp).use { shell ->
            with(shell) {
                write("hello.txt", "hello world")
                assertEquals("hello world", "cat hello.txt".exec<String>())
            }
        }
    }
}
