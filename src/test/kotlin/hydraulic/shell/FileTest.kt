/*
 * Tests the filesystem side of Shell: opening and closing, subshells and cd, path expansion,
 * listing, creating and removing files, reading and writing them, in-place edits, find, du, chmod,
 * tree rendering, hashes, extended attributes, marks, unified diffs, base64 and parallelWalk. Each
 * test gets a fresh JUnit temp directory, and most run inside a Shell opened there by the shell
 * helper, so strings and relative Paths resolve against it. Results are checked with java.nio
 * calls or with other Shell methods. names reduces results to sorted file names, so the order the
 * shell returns things in does not matter.
 */
package hydraulic.shell

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.FileNotFoundException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FileTest {
    @TempDir
    lateinit var tmp: Path

    private fun shell(block: Shell.() -> Unit) = Shell.at(tmp).use { it.block() }

    /**
     * Sorting makes the comparison independent of the order of the collection that ls or find
     * returns.
     */
    private fun names(paths: Collection<Path>) = paths.map { it.fileName.toString() }.sorted()

    @Test
    fun `a shell opens at a Path, a String and a file URI, and close deletes what mktmp made`() {
        assertEquals(tmp, Shell.at(tmp).dir)
        assertEquals(tmp, Shell.at(tmp.toString()).dir)
        assertEquals(tmp, Shell.at(tmp.toUri()).dir)
        // use closes the shell, and closing deletes the directory that mktmp made.
        val made = Shell.at(tmp).use { it.mktmp() }
        assertFalse(made.exists())
    }

    @Test
    fun `a subshell copies the directory, options and ENV, and changes to either stay apart`() = shell {
        ENV["ONE"] = "1"
        findOptions.includeHidden = true
        zipOptions.compressionLevel = Shell.CompressionLevel.NONE
        // The subshell starts with copies of dir, ENV and the option objects.
        val sub = subshell()
        assertEquals(Shell.CompressionLevel.NONE, sub.zipOptions.compressionLevel)
        assertEquals(dir, sub.dir)
        assertEquals("1", sub.ENV["ONE"])
        assertTrue(sub.findOptions.includeHidden)
        sub.ENV["ONE"] = "2"
        sub.findOptions.includeHidden = false
        sub.cd("x", andCreate = true)
        // Changes made in sub left the parent's ENV, findOptions and dir as they were, so the
        // copies are independent.
        assertEquals("1", ENV["ONE"])
        assertTrue(findOptions.includeHidden)
        assertEquals(tmp, dir)
        assertEquals(tmp.resolve("x"), sub.dir)
        // The block form runs in a subshell and returns the block's value, so its cd leaves dir at
        // tmp, and ENV there still holds the parent's "1".
        assertEquals("1", subshell { cd("x"); ENV["ONE"] })
        assertEquals(tmp, dir)
    }

    @Test
    fun `cd moves for good, and for a block that restores the directory even when it throws`() = shell {
        mkdir("a/b")
        // The block form returns the block's result and then restores the previous directory.
        assertEquals("b", cd("a/b") { dir.fileName.toString() })
        assertEquals(tmp, dir)
        // error() throws IllegalStateException, and dir is restored anyway.
        assertThrows<IllegalStateException> { cd("a") { error("boom") } }
        assertEquals(tmp, dir)
        cd("a")
        assertEquals(tmp.resolve("a"), dir)
        assertThrows<FileNotFoundException> { cd("missing", andCreate = false) }
        // The path is relative to the current directory a, so a/made/here is created and entered.
        cd("made/here", andCreate = true)
        assertEquals(tmp.resolve("a/made/here"), dir)
    }

    @Test
    fun `path, home, exists, assertExists, which, PATH and ENV find their way`() = shell {
        // A leading ~/ expands to user.home, while the ~user form is rejected.
        assertEquals(Paths.get(System.getProperty("user.home"), "x"), path("~/x"))
        assertEquals(Paths.get(System.getProperty("user.home")), getHome())
        assertThrows<IllegalArgumentException> { path("~bob/x") }
        touch("f")
        assertTrue(exists("f"))
        assertFalse(exists("g"))
        assertEquals(tmp.resolve("f"), assertExists("f"))
        val e = assertThrows<ExtendedNoSuchFileException> { assertExists("g", "the test needs it") }
        // The reason passed to assertExists appears in the exception message.
        assertTrue("the test needs it" in e.message!!, e.message)
        assertTrue(which("sh").any { it.fileName.toString() == "sh" })
        PATH = listOf(Paths.get("/nowhere"), Paths.get("/bin"))
        // Setting PATH writes ENV["PATH"] joined with ':' and reading it splits that back into the
        // same list.
        assertEquals("/nowhere:/bin", ENV["PATH"])
        assertEquals(listOf(Paths.get("/nowhere"), Paths.get("/bin")), PATH)
        // An empty PATH is rejected.
        assertThrows<IllegalArgumentException> { PATH = emptyList() }
    }

    @Test
    fun `ls lists a directory, a file and a glob, with or without hidden files`() = shell {
        touch("a.txt"); touch("b.txt"); touch("c.md"); touch(".hidden.txt")
        // ls() with no arguments lists the current directory, including hidden files.
        assertEquals(listOf(".hidden.txt", "a.txt", "b.txt", "c.md"), names(ls()))
        assertEquals(listOf("a.txt", "b.txt", "c.md"), names(ls(".", includeHidden = false)))
        // ls of a file returns that file alone.
        assertEquals(listOf("c.md"), names(ls("c.md")))
        // The glob *.txt also matches .hidden.txt unless includeHidden is false.
        assertEquals(listOf(".hidden.txt", "a.txt", "b.txt"), names(ls("*.txt")))
        assertEquals(listOf("a.txt", "b.txt"), names(ls("*.txt", includeHidden = false)))
        assertThrows<FileNotFoundException> { ls("missing") }
    }

    @Test
    fun `mkdir, mktmp and touch make what is missing`() = shell {
        // mkdir creates missing parents and returns the directory.
        assertTrue(mkdir("a/b/c").isDirectory())
        assertTrue(mktmp().isDirectory())
        // touch creates the parent directories and returns the resolved path.
        assertEquals(tmp.resolve("x/y/z.txt"), touch("x/y/z.txt"))
        assertTrue(tmp.resolve("x/y/z.txt").exists())
    }

    @Test
    fun `rm removes a file, a tree, a glob and read-only files but never a root`() = shell {
        write("f.txt", "x"); write("g.txt", "x"); write("keep.md", "x"); write("t/u/v.txt", "x")
        chmod("t/u/v.txt", "r--r--r--")
        // The second mode applies to files and the third to directories, which leaves u without
        // write permission; rm still removes the whole tree.
        chmod("t/u", "r--r--r--", "r-xr-xr-x")
        rm("t")
        assertFalse(exists("t"))
        // The glob removes only the .txt files.
        rm("*.txt")
        assertEquals(listOf("keep.md"), names(ls()))
        rm(tmp.resolve("keep.md"))
        assertEquals(emptyList<String>(), names(ls()))
        // Removing the filesystem root is refused.
        assertThrows<IllegalArgumentException> { rm(Paths.get("/")) }
    }

    @Test
    fun `a relative Path argument works on the files under the shell's directory`() = shell {
        write("f.txt", "x"); write("src/a.txt", "a"); touch("k")
        chmod(Paths.get("f.txt"), "rwx------")
        assertEquals("rwx------", permissionsAsString(Paths.get("f.txt")))
        xattr(Paths.get("k"), "color", "blue")
        assertEquals("blue", xattr(Paths.get("k"), "color"))
        tar(Paths.get("src"), Paths.get("out.tar.gz"))
        assertTrue(exists("out.tar.gz"))
        "printf x >arg:1"(Paths.get("p.txt"))
        // printf writes no newline, and read returns the file exactly as it is, so the result is
        // "x".
        assertEquals("x", read("p.txt"))
        rm(Paths.get("f.txt"))
        assertFalse(exists("f.txt"))
    }

    @Test
    fun `rm of a symlink to a directory removes the link and keeps its target`() = shell {
        write("target/inside.txt", "x")
        tmp.resolve("link").createSymbolicLinkPointingTo(tmp.resolve("target"))
        // rm removes the link itself without descending into the directory it points at.
        rm("link")
        // NOFOLLOW_LINKS makes exists check the link itself, not its target.
        assertFalse(Files.exists(tmp.resolve("link"), java.nio.file.LinkOption.NOFOLLOW_LINKS))
        assertTrue(exists("target/inside.txt"))
    }

    @Test
    fun `read, readLines and write of text, lines and bytes, keeping the mode of a file written over`() = shell {
        write("a.txt", "one")
        // write added the missing newline, and a text that already ends in one is kept as is.
        assertEquals("one\n", read("a.txt"))
        write("a.txt", "two\n")
        assertEquals("two\n", read(tmp.resolve("a.txt")))
        // Each element is written through toString on its own line.
        write("l.txt", listOf("x", 2))
        assertEquals(listOf("x", "2"), readLines("l.txt"))
        write("b.bin", byteArrayOf(1, 2, 3))
        assertEquals(listOf<Byte>(1, 2, 3), Files.readAllBytes(tmp.resolve("b.bin")).toList())
        chmod("a.txt", "750")
        write("a.txt", "three")
        // Writing over a file keeps its 750 mode.
        assertEquals("rwxr-x---", permissionsAsString("a.txt"))
        assertEquals(listOf("three"), readLines(tmp.resolve("a.txt")))
    }

    @Test
    fun `edit and sed change a file in place, and sed throws when nothing matches`() = shell {
        write("f.txt", "alpha\nbeta\n")
        edit("f.txt") { it.append("gamma\n") }
        // ^ matches at the start of the second line, so the pattern is matched per line: beta
        // becomes "B" + "eta".
        sed("f.txt", "^b(\\w+)") { "B" + it.groupValues[1] }
        assertEquals("alpha\nBeta\ngamma\n", read("f.txt"))
        // The exception names the file that had no match, and mustMatch = false below suppresses
        // it.
        val e = assertThrows<Shell.TextNotFoundException> { sed("f.txt", "delta") { "x" } }
        assertEquals(tmp.resolve("f.txt"), e.inFile)
        sed("f.txt", "delta", mustMatch = false) { "x" }
        // This puts é's two UTF-8 bytes on either side of the 1 MiB mark, and the round trip shows
        // edit keeps that character intact.
        val big = "a".repeat(1024 * 1024 - 1) + "é"
        write("big.txt", big)
        edit("big.txt") { it.append("!") }
        // write added a newline after big, and edit then appended "!" after it.
        assertTrue(read("big.txt") == "$big\n!")
    }

    @Test
    fun `find matches globs and regexes, with hidden files and directories when asked`() = shell {
        touch("a/b/one.txt"); touch("a/two.txt"); touch("a/.three.txt"); touch("a/four.md")
        // **.txt matches at any depth but skips hidden files unless includeHidden is set.
        assertEquals(listOf("one.txt", "two.txt"), names(find("**.txt")))
        assertEquals(listOf(".three.txt", "one.txt", "two.txt"), names(find("**.txt", includeHidden = true)))
        // The regex: prefix switches from a glob to a regular expression.
        assertEquals(listOf("four.md"), names(find("regex:.*\\.md")))
        // With includeDirectories, the directories on the matched path, a and a/b, come back with
        // the file.
        assertEquals(listOf("a", "b", "one.txt"), names(find("a/b/*.txt", includeDirectories = true)))
        // The second argument is the base, and the results are path strings relative to a.
        assertEquals(listOf("b/one.txt", "two.txt"), findAsStringPaths("**.txt", "a"))
        // find returns a Set of absolute paths, and ** under a matches all three visible files.
        assertEquals(setOf(tmp / "a/b/one.txt", tmp / "a/two.txt", tmp / "a/four.md"), find("**", tmp / "a"))
        // includeDirectories adds a and a/b to the plain file results.
        assertEquals(setOf(tmp / "a", tmp / "a/b") + find("**"), find("**", includeDirectories = true))
    }

    @Test
    fun `du counts a file, a tree and what a predicate keeps`() = shell {
        write("d/a.bin", ByteArray(100)); write("d/e/b.bin", ByteArray(50)); write("d/c.txt", ByteArray(7))
        assertEquals(100, du(tmp.resolve("d/a.bin")))
        // 100 + 50 + 7 = 157 bytes across the tree, and the .bin predicate keeps 100 + 50 = 150.
        assertEquals(157, du("d"))
        assertEquals(150, du("d", { it.toString().endsWith(".bin") }))
    }

    @Test
    fun `du counts a hard-linked file twice, never or once as the mode says`() = shell {
        write("d/a.bin", ByteArray(100)); write("d/plain.bin", ByteArray(10))
        Files.createLink(tmp.resolve("d/b.bin"), tmp.resolve("d/a.bin"))
        // b.bin is a second name for a.bin: INCLUDED counts 100 + 100 + 10 = 210, IGNORED skips
        // both linked names and leaves only plain.bin's 10, and ONCE counts 100 + 10 = 110.
        assertEquals(210, du("d", null, Shell.HardLinkDiskUsageMode.INCLUDED))
        assertEquals(10, du("d", null, Shell.HardLinkDiskUsageMode.IGNORED))
        assertEquals(110, du("d", null, Shell.HardLinkDiskUsageMode.ONCE))
    }

    @Test
    fun `chmod takes octal, rwx and relative modes, for files and directories, recursively or not`() = shell {
        write("d/f.txt", "x"); write("d/e/g.txt", "x")
        // 640 is applied to every file and 750 to every directory, recursively.
        chmod("d", "640", "750")
        assertEquals("rw-r-----", permissionsAsString("d/e/g.txt"))
        assertEquals("rwxr-x---", permissionsAsString("d/e"))
        chmod("d/f.txt", "000")
        assertEquals("---------", permissionsAsString("d/f.txt"))
        // u+x adds to the current mode, so 000 becomes --x------.
        chmod("d/f.txt", "u+x")
        assertEquals("--x------", tmp.resolve("d/f.txt").permissionsAsString)
        // +w without a class adds write for owner, group and others.
        chmod("d/f.txt", "+w")
        assertEquals(PosixFilePermissions.fromString("-wx-w--w-"), permissions("d/f.txt"))
        // Non-recursive: only d takes the directory mode, while g.txt keeps rw-r-----.
        chmod(tmp.resolve("d"), "rwxrwxrwx", "rwx------", recursive = false)
        assertEquals("rwx------", permissionsAsString("d"))
        assertEquals("rw-r-----", permissionsAsString("d/e/g.txt"))
        chmod("d/e/g.txt", PosixFilePermissions.fromString("r--r--r--"), emptySet())
        assertEquals("r--r--r--", permissionsAsString("d/e/g.txt"))
    }

    @Test
    fun `tree draws a sorted tree with each kind of annotation`() = shell {
        write("t/b.txt", "bee"); write("t/a/c.txt", "sea")
        chmod("t", "644", "755")
        // Entries are sorted by name and drawn with box characters; the root is shown as ".".
        assertEquals("""
            .
            ├─── a
            │    ╰─── c.txt
            ╰─── b.txt
        """.trimIndent(), tree("t").trim())
        assertFalse("rw-" in tree("t", annotator = annotateWithNothing()))
        assertTrue("rw-r--r--" in tree("t", annotator = annotateWithPosix()))
        // b.txt holds "bee" plus the newline write added, so its size is 4.
        assertTrue("size:4" in tree("t", annotator = annotateWithMetadata()))
        assertTrue(sha256("t/b.txt") in tree("t", annotator = annotateWithHashes()))
        assertTrue(hash("t/b.txt", "fingerprint") in tree("t", annotator = annotateWithFingerprints()))
        val both = tree("t", annotator = combineAnnotators(annotateWithPosix(), { "X" }))
        // combineAnnotators joins the annotations with a space.
        assertTrue("rw-r--r-- X" in both, both)
        val dirs = tree("t", annotator = combineAnnotators(annotateWithPosix(), annotateWithHashes()))
        // Directories have no hash, and combining must not print that as "null".
        assertFalse("null" in dirs, dirs)
        val either = tree("t", annotator = Shell.TreeAnnotator { null } or Shell.TreeAnnotator { "Y" })
        // or falls back to the second annotator when the first returns null.
        assertTrue("Y" in either, either)
        // color = true adds ANSI escape sequences.
        assertTrue("\u001b[" in tree("t", color = true))
    }

    @Test
    fun `sha256 matches sha256sum, and a tree's hashes change when a file in it changes`() = shell {
        write("t/a.txt", "hello")
        // sha256sum prints the hex digest before a space, so substringBefore isolates it.
        val expected = "sha256sum t/a.txt".exec<String>().substringBefore(' ')
        assertEquals(expected, sha256("t/a.txt"))
        assertEquals(expected, hash(tmp.resolve("t/a.txt"), "SHA-256"))
        val algorithms = listOf("SHA-256", "SHA-1", Shell.FINGERPRINT, Shell.FINGERPRINT_METADATA)
        val before = algorithms.map { hash("t", it) }
        // Hashing the same tree twice gives the same value for every algorithm.
        assertEquals(before, algorithms.map { hash("t", it) })
        write("t/a.txt", "hello!")
        algorithms.zip(before).forEach { (algorithm, old) -> assertNotEquals(old, hash("t", algorithm), algorithm) }
        // A SHA-1 digest is 160 bits, which is 40 hex characters.
        assertEquals(40, hash("t/a.txt", "SHA-1").length)
    }

    @Test
    fun `xattr sets, gets and deletes extended attributes`() = shell {
        touch("f")
        xattr("f", "color", "blue")
        assertEquals("blue", xattr("f", "color"))
        assertEquals(listOf("color"), xattrs("f"))
        // Setting null deletes the attribute, and reading a missing one returns null.
        xattr("f", "color", null)
        assertEquals(null, xattr("f", "color"))
    }

    @Test
    fun `marks tell whether a tree's metadata or content changed since it was marked`() = shell {
        write("t/a.txt", "one")
        val t = tmp.resolve("t")
        assertFalse(marked(t, "c"))
        // Asking about a mark that was never set throws instead of returning false.
        assertThrows<Shell.NoSuchMarkException> { modifiedSinceMark(t, "c", false) }
        mark(t, "c", Shell.MarkType.CONTENT)
        mark("t", "m", Shell.MarkType.METADATA)
        assertTrue(marked("t", "c"))
        assertFalse(modifiedSinceMark(t, "c", false))
        Files.setLastModifiedTime(t.resolve("a.txt"), java.nio.file.attribute.FileTime.fromMillis(0))
        assertFalse(modifiedSinceMark(t, "c", false))
        // Changing only the mtime is invisible to the CONTENT mark but changes the METADATA mark.
        assertTrue(modifiedSinceMark("t", "m", false))
        t.resolve("a.txt").writeText("two")
        assertTrue(modifiedSinceMark(t, "c", true))
        // After a content change, the call with true reports it, and the following call with false
        // reports no change.
        assertFalse(modifiedSinceMark(t, "c", false))
    }

    @Test
    fun `diff, diffStrings and patch work in unified format`() = shell {
        write("old.txt", (1..20).joinToString("\n"))
        write("new.txt", (1..20).joinToString("\n") { if (it == 10) "ten" else "$it" })
        val d = diff("old.txt", "new.txt")
        assertTrue(d.startsWith("--- old.txt\n+++ new.txt\n@@ -5,11 +5,11 @@"), d)
        assertTrue("@@ -9,3 +9,3 @@" in diff("old.txt", "new.txt", contextSize = 1))
        // diffStrings labels the two sides old and new.
        assertEquals(listOf("--- old", "+++ new", "@@ -1,2 +1,2 @@", " a", "-b", "+c"), diffStrings("a\nb", "a\nc").lines())
        write("p.diff", d)
        patch("old.txt", "p.diff", "out.txt")
        assertEquals(readLines("new.txt"), readLines("out.txt"))
        // Without an output path, patch rewrites old.txt in place.
        patch("old.txt", "p.diff")
        assertEquals(readLines("new.txt"), readLines("old.txt"))
        val ending = diffStrings("a\nb\nc\n", "a\nB\nc\n")
        // The final newline does not count as an extra empty line, so the hunk covers three lines.
        assertTrue("@@ -1,3 +1,3 @@" in ending, ending)
        write("s.txt", "a\nb\nc\n"); write("s.diff", ending)
        patch("s.txt", "s.diff")
        assertEquals(listOf("a", "B", "c"), readLines("s.txt"))
    }

    @Test
    fun `base64 encodes, decodes and decodes a file as a stream`() = shell {
        assertEquals("aGk=", base64("hi".toByteArray()))
        // A String argument is decoded to bytes, while a Path gives a decoding InputStream over
        // the file.
        assertEquals("hi", String(base64("aGk=")))
        write("b64.txt", "aGVsbG8=")
        assertEquals("hello", base64(tmp.resolve("b64.txt")).readAllBytes().decodeToString())
        write("abc.b64", base64("abc".toByteArray()))
        // write added a newline after the encoded text, and the stream still decodes to abc.
        assertEquals("abc", base64(tmp.resolve("abc.b64")).readAllBytes().decodeToString())
    }

    @Test
    fun `parallelWalk visits every entry of a relative path, each directory after its contents`() = shell {
        write("w/a/b.txt", "x"); write("w/c.txt", "x")
        val visited = ConcurrentLinkedQueue<Path>()
        // The visitor adds to a ConcurrentLinkedQueue so that calls from any thread the walk uses
        // are all kept.
        parallelWalk(Paths.get("w")) { visited.add(tmp.relativize(it)) }
        val order = visited.map { it.toString() }
        assertEquals(listOf("w", "w/a", "w/a/b.txt", "w/c.txt"), order.sorted())
        // Each directory is visited after its contents, so the root w comes last.
        assertTrue(order.indexOf("w/a/b.txt") < order.indexOf("w/a"))
        assertEquals("w", order.last())
        // A path that does not exist throws before anything is visited.
        assertThrows<ExtendedNoSuchFileException> { parallelWalk(Paths.get("nope")) {} }
    }
}
