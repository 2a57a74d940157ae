/*
 * Checks the shell's archive commands against real archives and the system's own tools. Zip, tar
 * and archive write trees that unzip and GNU tar read back, and extract reads what zip, tar and ar
 * made, plus xar and cpio archives built in the test. Each test opens a shell at a fresh temporary
 * directory, builds a small tree there and compares listings, modes, link targets and times.
 * Option objects on the shell are changed between calls to steer the later ones, and a progress
 * tracker collects reports.
 */
package hydraulic.shell

import com.sprylab.xar.writer.XarFileSource
import com.sprylab.xar.writer.XarSimpleDirectory
import com.sprylab.xar.writer.XarSink
import dev.progress4j.api.ProgressReport
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.setLastModifiedTime
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ArchiveTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Opens a shell rooted at the temporary directory and closes it once the block ends, so
     * relative names in the tests resolve under tmp.
     */
    private fun shell(block: Shell.() -> Unit) = Shell.at(tmp).use { it.block() }

    /**
     * Paths relative to the given root, sorted, with the root itself left out; Files.walk does not
     * follow links, so a symlink is listed as one entry.
     */
    private fun listing(root: String) = tmp.resolve(root).let { r ->
        Files.walk(r).use { w -> w.filter { it != r }.map { r.relativize(it).toString() }.sorted().toList() }
    }

    /** A tree with a script, a nested file and a relative symlink. */
    private fun Shell.sampleTree(name: String = "src") {
        // Later reads return "data\n", so write ends each file with a newline: run.sh is 8 bytes
        // and data.txt is 5.
        write("$name/run.sh", "echo hi")
        write("$name/sub/data.txt", "data")
        // Mode 750 is rwxr-x---, the string checked after every round trip.
        chmod("$name/run.sh", "750")
        // The link is relative, so it still resolves inside any copy or extraction of the tree.
        tmp.resolve("$name/link").createSymbolicLinkPointingTo(Paths.get("sub/data.txt"))
    }

    @Test
    fun `zip writes an archive that unzip lists and extracts, stored or deflated, with modes`() = shell {
        sampleTree()
        zip("src", "a.zip")
        val listing = "unzip -v a.zip".exec<String>()
        // "Defl:" is how unzip -v marks a deflated entry, so the default level compresses.
        assertTrue("Defl:" in listing, listing)
        assertTrue("sub/data.txt" in listing && "run.sh" in listing, listing)
        mkdir("out")
        cd("out") { "unzip -q ../a.zip"() }
        assertEquals("data\n", read("out/sub/data.txt"))
        assertEquals("rwxr-x---", permissionsAsString("out/run.sh"))
        assertEquals(Paths.get("sub/data.txt"), tmp.resolve("out/link").readSymbolicLink())
        // With no compression every entry should be stored, which the second listing checks.
        zipOptions.compressionLevel = Shell.CompressionLevel.NONE
        zip(tmp.resolve("src"), tmp.resolve("b.zip"))
        val stored = "unzip -v b.zip".exec<String>()
        assertTrue("Stored" in stored && "Defl:" !in stored, stored)
        // Only the two archives and the two directories remain, so no temporary files are left
        // beside the archives.
        assertEquals(listOf("a.zip", "b.zip", "out", "src"), ls().map { it.fileName.toString() }.sorted())
    }

    @Test
    fun `tar writes every kind of tarball that GNU tar reads, with links kept`() = shell {
        sampleTree()
        for (ext in listOf("tar", "tar.gz", "tar.bz2", "tar.xz", "tar.zstd")) {
            tar("src", "a.$ext")
            // GNU tar needs --zstd for this extension; the other kinds it detects by itself.
            val flag = if (ext == "tar.zstd") "--zstd -tvf" else "-tvf"
            val lines = "tar $flag a.$ext".exec<List<String>>()
            // A line starting with "lrw" shows the link was stored as a link, not as a copy of its
            // target.
            assertTrue(lines.any { it.startsWith("lrw") && it.endsWith("link -> sub/data.txt") }, "$ext: $lines")
            assertTrue(lines.any { it.startsWith("-rwxr-x---") && it.endsWith("run.sh") }, "$ext: $lines")
        }
        // Tar directory names end with a slash, hence the removeSuffix; the mask 0xF000 keeps the
        // POSIX file type bits of the mode.
        val types = TarArchiveInputStream(Files.newInputStream(tmp.resolve("a.tar"))).use { t ->
            generateSequence { t.nextTarEntry }.associate { it.name.removeSuffix("/") to (it.mode and 0xF000) }
        }
        // 0x8000 is the regular file type and 0x4000 the directory type.
        assertEquals(0x8000, types["run.sh"])
        assertEquals(0x4000, types["sub"])
        assertThrows<UnsupportedOperationException> { tar("src", "a.tar.Q") }
        // The failed call must leave no .tmp- file behind.
        assertFalse(tmp.resolve(".tmp-a.tar.Q").exists())
    }

    @Test
    fun `tarOptions set the root directory, owners and times of the entries`() = shell {
        sampleTree()
        tarOptions.rootDirectory = "top"
        tarOptions.userID = 1234
        tarOptions.groupID = 5678
        tarOptions.userName = "alice"
        tarOptions.groupName = "staff"
        tarOptions.mtime = Instant.parse("2020-01-02T03:04:05Z")
        tar(tmp.resolve("src"), "a.tar")
        // --numeric-owner prints the IDs instead of the names, and --utc keeps the time check
        // independent of the local zone; " top/" shows every entry sits under the root directory.
        val lines = "tar --numeric-owner --utc -tvf a.tar".exec<List<String>>()
        assertTrue(lines.all { "1234/5678" in it && "2020-01-02 03:04" in it && " top/" in it }, lines.toString())
        val named = "tar --utc -tvf a.tar".exec<List<String>>()
        assertTrue(named.all { "alice/staff" in it }, named.toString())
    }

    @Test
    fun `archive picks zip or tar by name and refuses any other name`() = shell {
        sampleTree()
        // A .jar name takes the zip route.
        archive("src", "a.jar")
        archive("src", tmp.resolve("a.tar.gz"))
        assertTrue("unzip -l a.jar".exec<String>().contains("run.sh"))
        assertTrue("tar -tzf a.tar.gz".exec<String>().contains("run.sh"))
        // Upper-case names are matched too.
        archive("src", "UP.TAR.GZ")
        assertTrue("tar -tzf UP.TAR.GZ".exec<String>().contains("run.sh"))
        assertThrows<UnsupportedOperationException> { archive("src", "a.rar") }
    }

    @Test
    fun `unzip extracts a zip into a directory named after it, keeping modes, times and links`() = shell {
        sampleTree()
        // The time is set before zipping so that its restoration can be checked after extraction.
        tmp.resolve("src/sub/data.txt").setLastModifiedTime(FileTime.from(Instant.parse("2021-05-06T07:08:09Z")))
        // The zip comes from the zip tool, not from this library: -r recurses, -y stores the
        // symlink as a link and -q keeps it quiet.
        cd("src") { "zip -qry ../made.zip ."() }
        // With no target given, the tree lands in "made", the archive name without its extension.
        unzip("made.zip")
        assertEquals(listOf("link", "run.sh", "sub", "sub/data.txt"), listing("made"))
        assertEquals("rwxr-x---", permissionsAsString("made/run.sh"))
        assertEquals(Instant.parse("2021-05-06T07:08:09Z"), tmp.resolve("made/sub/data.txt").getLastModifiedTime().toInstant())
        assertEquals(Paths.get("sub/data.txt"), tmp.resolve("made/link").readSymbolicLink())
        extract(tmp.resolve("made.zip"), "again")
        assertEquals(listing("made"), listing("again"))
    }

    @Test
    fun `extract reads plain and compressed tarballs that GNU tar made`() = shell {
        sampleTree()
        // The flags z, j and J make GNU tar compress with gzip, bzip2 and xz.
        for ((ext, flag) in listOf("tar" to "", "tar.gz" to "z", "tar.bz2" to "j", "tar.xz" to "J")) {
            "tar -c${flag}f t.$ext src"()
            extract("t.$ext", "out-$ext")
            // The archive's root directory src is kept in the output here.
            assertEquals(listOf("src", "src/link", "src/run.sh", "src/sub", "src/sub/data.txt"), listing("out-$ext"), ext)
            assertEquals("rwxr-x---", permissionsAsString("out-$ext/src/run.sh"))
        }
        "tar --zstd -cf t.tar.zst src"()
        extract("t.tar.zst", "out-zst")
        // Reading through the link returns the file's content, so the link was recreated and
        // resolves.
        assertEquals("data\n", read("out-zst/src/link"))
    }

    @Test
    fun `extract reads xar, ar and cpio archives`() = shell {
        write("in/a.txt", "aaa"); write("in/b.txt", "bbb")
        XarSink().apply {
            val dir = XarSimpleDirectory("d")
            addDirectory(dir, null)
            addSource(XarFileSource(tmp.resolve("in/a.txt").toFile()), dir)
            tmp.resolve("x.xar").outputStream().use { write(it) }
        }
        extract("x.xar", "xar")
        assertEquals("aaa\n", read("xar/d/a.txt"))
        cd("in") { "ar rc ../x.ar a.txt b.txt"() }
        extract("x.ar", "ar")
        // Ar archives are flat, so both files sit at the top.
        assertEquals(listOf("a.txt", "b.txt"), listing("ar"))
        CpioArchiveOutputStream(tmp.resolve("x.cpio").outputStream()).use { cpio ->
            val data = "ccc".toByteArray()
            // The mode joins the regular file type with 0b110_100_000, which is rw-r----- as
            // checked below.
            cpio.putArchiveEntry(CpioArchiveEntry("c/c.txt", data.size.toLong()).apply { mode = CpioArchiveEntry.C_ISREG.toLong() or 0b110_100_000 })
            cpio.write(data)
            cpio.closeArchiveEntry()
        }
        extract("x.cpio", "cpio")
        // No trailing newline here: the bytes were written directly, and read returns the file as
        // it is.
        assertEquals("ccc", read("cpio/c/c.txt"))
        assertEquals("rw-r-----", permissionsAsString("cpio/c/c.txt"))
    }

    @Test
    fun `extractOptions skip a single root and remap entries, and symlinks come last, dangling ones too`() = shell {
        write("src/top/lib/a.jar", "a"); write("src/top/b.tmp", "b")
        tmp.resolve("src/top/dangling").createSymbolicLinkPointingTo(Paths.get("nowhere"))
        tmp.resolve("src/top/early").createSymbolicLinkPointingTo(Paths.get("lib/a.jar"))
        "tar -cf t.tar -C src top"()
        // The single top directory of the archive is dropped, so its contents land directly in
        // flat.
        extractOptions.skipSingleRoot = true
        extract("t.tar", "flat")
        assertEquals(listOf("b.tmp", "dangling", "early", "lib", "lib/a.jar"), listing("flat"))
        // The dangling link is created even though its target does not exist.
        assertEquals(Paths.get("nowhere"), tmp.resolve("flat/dangling").readSymbolicLink())
        // Reading through early works because symlinks are created after the files they point to.
        assertEquals("a\n", read("flat/early"))
        extractOptions.skipSingleRoot = false
        extractOptions.remapSpec = RemapSpec("-top/*.tmp\ntop/lib/ -> jars/")
        extract("t.tar", "mapped")
        // b.tmp is gone, a.jar now sits under jars, and the links stay under top.
        assertEquals(listOf("jars", "jars/a.jar", "top", "top/dangling", "top/early"), listing("mapped"))
    }

    @Test
    fun `extract refuses entries with absolute names or parent steps`() = shell {
        for (name in listOf("../evil.txt", "/abs.txt")) {
            ZipArchiveOutputStream(tmp.resolve("bad.zip")).use { zip ->
                zip.putArchiveEntry(ZipArchiveEntry(name))
                zip.write("x".toByteArray())
                zip.closeArchiveEntry()
            }
            // Both a parent step and an absolute name are refused with a UserError.
            assertThrows<UserError> { extract("bad.zip", "out") }
        }
        TarArchiveOutputStream(tmp.resolve("bad.tar").outputStream()).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("a/../../evil.txt").apply { size = 1 })
            tar.write(1)
            tar.closeArchiveEntry()
        }
        val e = assertThrows<IOException> { extract("bad.tar", "out") }
        // For tar the UserError arrives as the cause of an IOException.
        assertTrue(e.cause is UserError, e.toString())
        // Nothing was written outside the target directory.
        assertFalse(tmp.resolve("evil.txt").exists())
    }

    @Test
    fun `the progress tracker hears from tar, extract, cp and hash`() = shell {
        sampleTree()
        // A concurrent queue is used because reports may arrive from other threads.
        val reports = ConcurrentLinkedQueue<ProgressReport>()
        trackProgressWith { reports.add(it) }
        tar("src", "a.tar")
        // 13 bytes is run.sh (8) plus data.txt (5); the link adds nothing.
        assertTrue(reports.any { it.message == "Creating a.tar" && it.completed == 13L && it.expectedTotal == 13L }, reports.toString())
        reports.clear()
        extract("a.tar", "out")
        assertTrue(reports.any { it.message == "Extracting a.tar" && it.completed > 0 }, reports.toString())
        reports.clear()
        cp("src", "copy")
        assertTrue(reports.any { it.message == "Copying 5 file(s)" && it.completed == 5L }, reports.toString())
        // cp keeps the link as a link and copies the regular file as a file.
        assertTrue(Files.isSymbolicLink(tmp.resolve("copy/link")) && !Files.isSymbolicLink(tmp.resolve("copy/sub/data.txt")))
        // NOFOLLOW_LINKS checks the directory entry itself.
        assertTrue(Files.exists(tmp.resolve("copy/sub"), NOFOLLOW_LINKS))
        reports.clear()
        sha256("src/run.sh")
        // 8 is the length of "echo hi\n".
        assertTrue(reports.any { it.message == "Hashing run.sh" && it.completed == 8L }, reports.toString())
    }
}
