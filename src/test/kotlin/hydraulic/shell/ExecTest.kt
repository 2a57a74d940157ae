/*
 * Runs external commands through Shell's string syntax, where a string is invoked as a function or
 * through exec<T>(). The string is parsed into words, redirects and pipeline stages, then run in
 * the shell's directory with its ENV, and its output is either returned as the requested type or
 * written to the given sinks. Tests cover environment and PATH propagation, script parsing, file,
 * return, argument, System.out and log redirects, pipelines, failures, timeouts, in-JVM JDK tools
 * and open. Log checks read the file that the tests' tinylog configuration writes, so they depend
 * on its "TAG LEVEL: message" line format.
 */
package hydraulic.shell

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.TimeoutException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.tinylog.Level

class ExecTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Runs the block in a Shell rooted at tmp and closes it afterwards.
     */
    private fun shell(block: Shell.() -> Unit) = Shell.at(tmp).use { it.block() }

    /** The lines that the tests' tinylog configuration wrote to its file, as "TAG LEVEL: message". */
    private fun logLines() = Files.readAllLines(Paths.get("target/test.log"))

    @Test
    fun `a command runs in the shell's directory with its ENV, and PATH changes reach it`() = shell {
        mkdir("sub")
        // cd changes the directory that child processes start in, which $PWD then reports.
        cd("sub")
        // ENV entries are passed to children, and the space survives as part of one value.
        ENV["GREETING"] = "hello there"
        // The backslashes keep Kotlin from expanding $PWD and $GREETING, so sh expands them
        // instead.
        assertEquals("${tmp.resolve("sub")}|hello there", "sh -c 'echo \"\$PWD|\$GREETING\"'".exec<String>())
        write("bin/mytool", "#!/bin/sh\necho from mytool")
        chmod("bin/mytool", "755")
        // Prepending to PATH makes the bare name mytool resolve to the script written above.
        PATH = listOf(tmp.resolve("sub/bin")) + PATH
        assertEquals("from mytool", "mytool".exec<String>())
    }

    @Test
    fun `a script runs line by line, with comments, continuations, quotes, tilde and NAME=value prefixes`() = shell {
        """
            # a comment line
            echo one >>out.txt
            echo two \
                three >>out.txt
            printf '%s|' 'single quoted' "double quoted" >>out.txt
        """()
        // The comment line is skipped, the backslash continuation joins "two three", and each
        // quoted string stays a single argument to printf.
        assertEquals("one\ntwo three\nsingle quoted|double quoted|", read("out.txt").trimEnd())
        // An unquoted leading ~ expands to the home directory, while inside double quotes ~ and
        // the single quotes stay literal.
        assertEquals(System.getProperty("user.home") + "/x '~/y'", "echo ~/x \"'~/y'\"".exec<String>())
        // NAME=value prefixes set variables for that one command only, so ENV is unchanged
        // afterwards.
        assertEquals("1 2", "A=1 B=2 sh -c 'echo \$A \$B'".exec<String>())
        assertNull(ENV["A"])
    }

    @Test
    fun `redirects send output to files, appending or not, and stderr apart`() = shell {
        "echo one >out.txt"()
        "echo two >>out.txt"()
        "sh -c 'echo err >&2; echo out' >o.txt 2>e.txt"()
        "echo three >out2.txt >>out.txt"()
        // With two redirects the output goes to both: > truncates out2.txt and >> appends to
        // out.txt.
        assertEquals("one\ntwo\nthree\n", read("out.txt"))
        assertEquals("three\n", read("out2.txt"))
        // 2> sends stderr to its own file, apart from stdout.
        assertEquals(listOf("out", "err"), listOf(read("o.txt"), read("e.txt")).map { it.trim() })
    }

    @Test
    fun `exec returns a string, lines, bytes, nothing or the raw result`() = shell {
        // The String result drops the final newline but keeps the inner one.
        assertEquals("a\nb", "printf 'a\\nb\\n'".exec<String>())
        assertEquals("a", "echo a".exec<String>())
        assertEquals(listOf("a", "b"), "printf 'a\\nb\\n'".exec<List<String>>())
        // ByteArray returns the raw output, including the newline, which is byte 10.
        assertArrayEquals(byteArrayOf(65, 10), "echo A".exec<ByteArray>())
        assertEquals(Unit, "true".exec<Unit>())
        // A >return: redirect picks the result type inside the command, so exec<Any> gets a list.
        assertEquals(listOf("x"), "echo x >return:lines".exec<Any>())
        assertEquals("x", "echo x >return:string"())
        // A plain invocation without a return redirect yields null.
        assertNull("true"())
        // An unknown return kind and an unsupported type argument are both rejected.
        assertThrows<IllegalArgumentException> { "echo x >return:number"() }
        assertThrows<IllegalArgumentException> { "echo x".exec<Int>() }
    }

    @Test
    fun `arg redirects fill a list, a StringBuilder, a stream, a file and lambdas, several at once`() = shell {
        // The list starts with "old" to show that >arg:1 replaces its contents, while >>arg:1
        // below appends.
        val list = mutableListOf("old")
        val list2 = mutableListOf<String>()
        val builder = StringBuilder()
        val bytes = ByteArrayOutputStream()
        val lines = mutableListOf<String>()
        var raw = ""
        "printf 'x\\ny\\n' >arg:1 >arg:2"(list, list2)
        "printf 'z\\n' >>arg:1"(list)
        "printf 'x\\ny\\n' >arg:1"(builder)
        "printf 'x\\ny\\n' >arg:1"(bytes)
        "printf 'x\\ny\\n' >arg:1"(tmp.resolve("p.txt"))
        "printf 'x\\ny\\n' >arg:1"({ line: String -> lines.add(line) })
        "printf 'x\\ny\\n' >arg:1"({ stream: InputStream -> raw = stream.readAllBytes().decodeToString() })
        // arg:N names the Nth argument of the call, counting from 1, so one command filled both
        // list and list2.
        assertEquals(listOf("x", "y", "z"), list)
        assertEquals(listOf("x", "y"), list2)
        assertEquals("x\ny\n", builder.toString())
        // The byte stream gets the raw output, while the String lambda gets one call per line and
        // the InputStream lambda gets the whole stream.
        assertEquals("x\ny\n", bytes.toString())
        assertEquals("x\ny\n", read("p.txt"))
        assertEquals(listOf("x", "y"), lines)
        assertEquals("x\ny\n", raw)
        // arg:2 needs a second argument, and an Int is not a supported sink.
        assertThrows<IllegalArgumentException> { "echo x >arg:2"(list) }
        assertThrows<IllegalArgumentException> { "echo x >arg:1"(42) }
    }

    @Test
    fun `System out and log redirects print the output`() = shell {
        val captured = ByteArrayOutputStream()
        val old = System.out
        // The assertion only passes if >System.out writes to whatever System.out is at run time.
        System.setOut(PrintStream(captured, true))
        try {
            "echo to-stdout >System.out"()
        } finally {
            // Restoring in finally keeps later tests printing to the real stdout even when the
            // command fails.
            System.setOut(old)
        }
        assertEquals("to-stdout\n", captured.toString())
        "echo to-the-log >log:info"()
        // log:info lines carry the EXEC tag and are prefixed with the command name; the failure
        // message shows the last five log lines.
        assertTrue("EXEC INFO: echo: to-the-log" in logLines(), logLines().takeLast(5).toString())
    }

    @Test
    fun `loggingLevel is the level of the shell's own lines`() = shell {
        loggingLevel = Level.INFO
        mkdir("loud")
        // OFF suppresses the shell's own lines, so the quiet mkdir must leave no trace in the log.
        loggingLevel = Level.OFF
        mkdir("quiet")
        val lines = logLines()
        assertTrue(lines.any { it.startsWith("SHELL INFO: mkdir -p ") && it.endsWith("loud") }, lines.takeLast(5).toString())
        assertTrue(lines.none { it.endsWith("quiet") })
    }

    @Test
    fun `a pipeline feeds one command into the next`() = shell {
        assertEquals(listOf("a", "b"), "printf 'b\\na\\n' | sort".exec<List<String>>())
        // An empty stage between two pipes is rejected.
        assertThrows<IllegalArgumentException> { "echo a | | sort"() }
        // An earlier stage's stderr can't stall it, and the last stage reads the pipe even when
        // its output goes to the console.
        assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            assertEquals("hi", "sh -c 'head -c 200000 /dev/zero >&2; echo hi' | cat".exec<String>())
            "echo hi | timeout 5 grep -q hi"()
        }
    }

    @Test
    fun `a failing command throws SubprocessFailed with its code and last stderr lines unless told otherwise`() = shell {
        // The exception records the command name, its arguments after quote removal, the exit code
        // and the stderr lines.
        val e = assertThrows<SubprocessFailed> { "sh -c 'echo a >&2; echo b >&2; echo c >&2; exit 3'"() }
        assertEquals("sh", e.command)
        assertEquals(listOf("-c", "echo a >&2; echo b >&2; echo c >&2; exit 3"), e.arguments)
        assertEquals(3, e.exitCode)
        assertEquals(listOf("a", "b", "c"), e.errorLines)
        runOptions.errorLinesToSave = 2
        // With errorLinesToSave at 2, only the last two stderr lines are kept.
        assertEquals(listOf("b", "c"), assertThrows<SubprocessFailed> { "sh -c 'echo a >&2; echo b >&2; echo c >&2; exit 3'"() }.errorLines)
        runOptions.ignoreExitCodes = true
        // ignoreExitCodes returns the output despite exit code 4.
        assertEquals("out", "sh -c 'echo out; exit 4'".exec<String>())
        runOptions.ignoreExitCodes = false
        runOptions.logWarningOnFailure = true
        "sh -c 'echo warned >&2; exit 5'"()
        assertTrue(logLines().any { " WARN: " in it && "Exited with error code 5" in it }, logLines().takeLast(5).toString())
    }

    @Test
    fun `a command that runs past the timeout is killed with a TimeoutException`() = shell {
        runOptions.timeout = Duration.ofMillis(300)
        val start = System.nanoTime()
        assertThrows<TimeoutException> { "sleep 10"() }
        // Finishing in under 5 s (5_000_000_000 ns) shows that sleep 10 was killed and not waited
        // out.
        assertTrue(System.nanoTime() - start < 5_000_000_000)
    }

    @Test
    fun `JDK tools and a jar in the directory run inside the JVM`() = shell {
        // jar runs inside the JVM, so it reports the running JVM's java.version.
        assertEquals("jar ${System.getProperty("java.version")}", "jar --version".exec<String>())
        write("Main.java", "public class Main { public static void main(String[] a) { System.out.println(\"main \" + String.join(\",\", a)); } }")
        "javac -d ./classes Main.java"()
        assertTrue(exists("classes/Main.class"))
        "jar --create --file ./app.jar --main-class Main -C ./classes Main.class"()
        // A .jar named as the command is run with the words that follow as its arguments.
        assertEquals("main one,two", "app.jar one two".exec<String>())
        // NAME=value prefixes are not supported for tools run inside the JVM.
        assertThrows<UnsupportedOperationException> { "EXTRA=1 jar --version"() }
        runOptions.runInJVM = false
        // With runInJVM off, app.jar is run as an external command, and the test expects that to
        // fail.
        assertThrows<SubprocessFailed> { "app.jar"() }
    }

    @Test
    fun `open hands a path, a URI or text to xdg-open`() = shell {
        // The fake xdg-open appends its first argument to opened.txt, and the PATH change below
        // puts it ahead of any real one.
        write("bin/xdg-open", "#!/bin/sh\necho \"\$1\" >>${tmp.resolve("opened.txt")}")
        chmod("bin/xdg-open", "755")
        PATH = listOf(tmp.resolve("bin")) + PATH
        open(tmp.resolve("some file.txt"))
        open(java.net.URI("https://example.invalid/x"))
        open("plain text")
        // A Path arrives as its file URI, with the space percent-encoded by toUri, while the URI
        // and the plain text arrive unchanged.
        assertEquals(listOf(tmp.resolve("some file.txt").toUri().toString(), "https://example.invalid/x", "plain text"), readLines("opened.txt"))
    }
}
