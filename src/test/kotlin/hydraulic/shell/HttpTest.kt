package hydraulic.shell

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.progress4j.api.ProgressReport
import hydraulic.shell.impl.WaitingForRetryProgress
import java.io.IOException
import java.net.CookieManager
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpTimeoutException
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class HttpTest {
    @TempDir
    lateinit var tmp: Path

    private lateinit var server: HttpServer
    private lateinit var base: String
    private val failuresLeft = AtomicInteger()

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @BeforeEach
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/files/data.bin") { it.reply(200, "the data") }
        server.createContext("/echo") { ex ->
            val headers = listOf("User-Agent", "X-Test", "Cookie").joinToString("|") { ex.requestHeaders.getFirst(it) ?: "-" }
            ex.reply(200, "${ex.requestMethod} $headers ${ex.requestBody.readAllBytes().decodeToString()}")
        }
        server.createContext("/login") { ex ->
            ex.responseHeaders.add("Set-Cookie", "session=abc; Path=/")
            ex.reply(200, "ok")
        }
        server.createContext("/missing") { it.reply(404, "not here") }
        server.createContext("/flaky") { ex ->
            if (failuresLeft.getAndDecrement() > 0) ex.reply(503, "busy") else ex.reply(200, "at last")
        }
        server.createContext("/silent") { }
        server.createContext("/doc.xml") { it.reply(200, "<doc><title>From HTTP</title></doc>") }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @AfterEach
    fun stopServer() = server.stop(0)

    private fun shell(block: Shell.() -> Unit) = Shell.at(tmp).use { it.block() }

    @Test
    fun `wget saves into the directory, into a given directory or to a named file`() = shell {
        assertEquals(tmp.resolve("data.bin"), wget("$base/files/data.bin"))
        mkdir("d")
        assertEquals(tmp.resolve("d/data.bin"), wget("$base/files/data.bin", tmp.resolve("d")))
        assertEquals(tmp.resolve("named.txt"), wget("$base/files/data.bin", "named.txt"))
        assertEquals(listOf("the data", "the data", "the data"), listOf("data.bin", "d/data.bin", "named.txt").map { read(it).trim() })
    }

    @Test
    fun `wgetOptions send headers, a user agent and kept cookies`() = shell {
        wgetOptions.headers = mapOf("X-Test" to "yes")
        wgetOptions.userAgent = "tester/1"
        stringGET("$base/login")
        assertEquals("GET tester/1|yes|session=abc ", stringGET("$base/echo").body())
        val client = lastHttpClient
        wgetOptions.connectTimeoutSeconds = 3
        stringGET("$base/echo")
        assertNotSame(client, lastHttpClient)
        subshell {
            stringGET("$base/login")
            wgetOptions.cookieHandler = CookieManager()
            assertEquals("GET tester/1|yes|- ", stringGET("$base/echo").body())
        }
    }

    @Test
    fun `an error status throws HttpException, and saveErrors keeps the body`() = shell {
        val e = assertThrows<Shell.HttpException> { wget("$base/missing", "m.txt") }
        assertEquals(404, e.statusCode)
        assertEquals(URI("$base/missing"), e.url)
        assertFalse(tmp.resolve("m.txt").exists())
        wgetOptions.saveErrors = true
        assertThrows<Shell.HttpException> { wget("$base/missing", "m.txt") }
        assertEquals("not here", read("m.txt").trim())
    }

    @Test
    fun `maxRetries tries a failing server again after a wait until it answers`() = shell {
        val reports = ConcurrentLinkedQueue<ProgressReport>()
        trackProgressWith { reports.add(it) }
        failuresLeft.set(1)
        assertThrows<Shell.HttpException> { wget("$base/flaky", "f.txt") }
        failuresLeft.set(1)
        wgetOptions.maxRetries = 1
        wget("$base/flaky", "f.txt")
        assertEquals("at last", read("f.txt").trim())
        assertTrue(reports.any { it is WaitingForRetryProgress && it.statusCode == 503 })
        assertTrue(reports.any { it.message == "Downloading f.txt" && it.completed == 7L })
    }

    @Test
    fun `wget of a server that never answers fails after connectTimeoutSeconds`() = shell {
        wgetOptions.connectTimeoutSeconds = 1
        assertTimeoutPreemptively(Duration.ofSeconds(5)) {
            assertThrows<HttpTimeoutException> { wget("$base/silent", "s.txt") }
        }
    }

    @Test
    fun `wget refuses a download that would not fit on the disk`() = shell {
        wgetOptions.diskSpacePaddingBytes = Long.MAX_VALUE / 2
        assertThrows<IOException> { wget("$base/files/data.bin") }
        assertFalse(tmp.resolve("data.bin").exists())
    }

    @Test
    fun `GET, stringGET and POST with text, bytes and a file body`() = shell {
        assertEquals("the data", GET("$base/files/data.bin").body().readAllBytes().decodeToString())
        assertEquals(404, stringGET(URI("$base/missing")).statusCode())
        write("body.txt", "from file")
        val posted = listOf("text", "bytes".toByteArray(), tmp.resolve("body.txt")).map {
            POST("$base/echo", it).body().readAllBytes().decodeToString().substringAfterLast(' ')
        }
        assertEquals(listOf("text", "bytes", "file\n"), posted)
        assertThrows<IllegalArgumentException> { POST(URI("$base/echo"), 42) }
    }

    @Test
    fun `xml reads text, files and URLs, and xpath gives a value`() = shell {
        assertEquals("inline", xml("<doc><title>inline</title></doc>").xpath("/doc/title"))
        write("doc.xml", "<doc><title>From file</title></doc>")
        assertEquals("From file", xml("doc.xml").xpath("/doc/title"))
        assertEquals("From file", xml(tmp.resolve("doc.xml").toString()).xpath("/doc/title"))
        assertEquals("From file", xml(tmp.resolve("doc.xml")).xpath("/doc/title"))
        assertEquals("From HTTP", xml("$base/doc.xml").xpath("/doc/title"))
        assertEquals("From HTTP", xml(URI("$base/doc.xml")).xpath("/doc/title"))
    }
}
