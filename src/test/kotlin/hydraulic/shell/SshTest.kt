package hydraulic.shell

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.client.fs.SftpFileSystem
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SshTest {
    @TempDir
    lateinit var tmp: Path

    /** Runs an exec request's command line through /bin/sh -c with the environment the client sent. */
    private class ShCommand(private val line: String) : Command {
        private lateinit var out: OutputStream
        private lateinit var err: OutputStream
        private lateinit var exit: ExitCallback
        private var process: Process? = null

        override fun setInputStream(input: InputStream) {}
        override fun setOutputStream(out: OutputStream) { this.out = out }
        override fun setErrorStream(err: OutputStream) { this.err = err }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) { process?.destroy() }

        override fun start(channel: ChannelSession, env: Environment) {
            val p = ProcessBuilder("/bin/sh", "-c", line).apply { environment().putAll(env.env) }.start()
            process = p
            thread {
                listOf(thread { p.inputStream.transferTo(out); out.flush() }, thread { p.errorStream.transferTo(err); err.flush() })
                    .forEach { it.join() }
                exit.onExit(p.waitFor())
            }
        }
    }

    companion object {
        private lateinit var server: SshServer
        private var port = 0
        private var unknownHostFailure: Throwable? = null

        @BeforeAll
        @JvmStatic
        fun startServer() {
            server = SshServer.setUpDefaultServer().apply {
                host = "127.0.0.1"
                port = 0
                keyPairProvider = SimpleGeneratorHostKeyProvider()
                setPasswordAuthenticator { user, password, _ -> user == "user" && password == "secret" }
                subsystemFactories = listOf(SftpSubsystemFactory())
                setCommandFactory { _, line -> ShCommand(line) }
                start()
            }
            port = server.port
            // The shared client refuses a host key it doesn't know until every key is accepted.
            unknownHostFailure = runCatching { Shell.at("ssh://user:secret@127.0.0.1:$port/").close() }.exceptionOrNull()
            Shell.addKnownSSHHostKey("ALL")
        }

        @AfterAll
        @JvmStatic
        fun stopServer() = server.stop(true)
    }

    private fun remote(block: Shell.() -> Unit) = Shell.at("ssh://user:secret@127.0.0.1:$port$tmp").use { it.block() }

    @Test
    fun `a shell opens over ssh and sftp at the remote directory once host keys are accepted`() {
        assertTrue(unknownHostFailure is ShellLoginFailedException, unknownHostFailure.toString())
        for (url in listOf("ssh://user:secret@127.0.0.1:$port$tmp", "sftp://user:secret@127.0.0.1:$port$tmp")) {
            Shell.at(url).use { shell ->
                assertTrue(shell.dir.fileSystem is SftpFileSystem)
                assertEquals(tmp.toString(), shell.dir.toString())
            }
        }
        Shell.at(URI("ssh://user:secret@127.0.0.1:$port$tmp")).use { assertEquals(tmp.toString(), it.dir.toString()) }
    }

    @Test
    fun `file operations work on the remote side over sftp`() = remote {
        write("a.txt", "remote text")
        assertEquals("remote text\n", tmp.resolve("a.txt").readText())
        tmp.resolve("local.txt").writeText("from the disk")
        assertEquals("from the disk", read("local.txt"))
        mkdir("d/e")
        assertTrue(exists("d/e"))
        cp("a.txt", "d/e/b.txt")
        write("tree/one.txt", "1"); write("tree/sub/two.txt", "2")
        cp("tree", "copy")
        assertEquals("2\n", tmp.resolve("copy/sub/two.txt").readText())
        assertEquals(listOf("a.txt", "copy", "d", "local.txt", "tree"), ls().map { it.fileName.toString() }.sorted())
        rm("tree")
        rm("a.txt")
        assertFalse(tmp.resolve("tree").exists() || tmp.resolve("a.txt").exists())
    }

    @Test
    fun `remote commands run in the remote directory with exit codes and environment`() = remote {
        assertEquals(tmp.toString(), "pwd".exec<String>())
        "echo hi >out.txt"()
        assertEquals("hi\n", read("out.txt"))
        assertEquals(7, assertThrows<SubprocessFailed> { "sh -c 'exit 7'"() }.exitCode)
        assertEquals("there", "GREETING=there printenv GREETING".exec<String>())
        assertThrows<UnsupportedOperationException> { "ls | sort"() }
    }

    @Test
    fun `ssh runs a block on the remote shell and closes it after, but not from a remote shell`() {
        Shell.at(tmp).use { local ->
            val session = local.ssh("user:secret@127.0.0.1:$port$tmp") {
                write("made-remotely.txt", "x")
                assertThrows<NotImplementedError> { ssh("user:secret@127.0.0.1:$port") {} }
                sshClient!!
            }
            assertTrue(Files.exists(tmp.resolve("made-remotely.txt")))
            assertFalse(session.isOpen)
        }
    }

    @Test
    fun `a wrong password fails naming the host and not the password`() {
        val e = assertThrows<ShellLoginFailedException> { Shell.at("ssh://user:wrong-pass@127.0.0.1:$port/") }
        assertEquals("127.0.0.1", e.attemptedURI.host)
        assertEquals("user", e.attemptedURI.userInfo)
        assertTrue("127.0.0.1" in e.message!!, e.message)
        assertFalse("wrong-pass" in e.message!! || "wrong-pass" in e.attemptedURI.toString())
        val scrubbed = ShellLoginFailedException(URI("ssh://user:pw@host:22/x"))
        assertEquals(URI("ssh://user@host:22/x"), scrubbed.attemptedURI)
        assertFalse("pw" in scrubbed.message!!)
    }

    @Test
    fun `close ends the ssh session`() {
        val shell = Shell.at("ssh://user:secret@127.0.0.1:$port$tmp")
        val session = shell.sshClient!!
        assertTrue(session.isOpen)
        shell.close()
        assertFalse(session.isOpen)
    }
}
