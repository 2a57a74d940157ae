/*
 * Tests Shell's copy, move and link operations against a JUnit temporary directory, plus the
 * RemapSpec rules that cp applies through copyOptions. Each test body runs inside a Shell opened
 * at that directory by the shell helper, so bare strings and relative Paths resolve under tmp.
 * Results are checked by reading files back, by walking a tree with listing, or by inspecting
 * symlink targets and inode numbers. The final test builds RemapSpec values directly and needs no
 * shell.
 */
package hydraulic.shell

import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CopyTest {
    /**
     * JUnit injects a fresh directory here before each test, which is why the field is lateinit.
     */
    @TempDir
    lateinit var tmp: Path

    /**
     * Runs the block with a Shell rooted at tmp as its receiver, and use closes the shell even
     * when the block throws.
     */
    private fun shell(block: Shell.() -> Unit) = Shell.at(tmp).use { it.block() }

    /**
     * Collects every non-directory entry under tmp/root as a path relative to root, sorted so
     * assertions do not depend on walk order; for example, a dst holding sub/y.txt and x.sh gives
     * [sub/y.txt, x.sh]. use closes the stream that Files.walk opens.
     */
    private fun listing(root: String) = tmp.resolve(root).let { r ->
        Files.walk(r).use { w -> w.filter { !Files.isDirectory(it) }.map { r.relativize(it).toString() }.sorted().toList() }
    }

    @Test
    fun `cp copies a file to a new file, into a directory and to a path ending in a slash`() = shell {
        // write ends the text with a newline when it lacks one, so each read below expects "a\n".
        write("a.txt", "a")
        mkdir("d")
        cp("a.txt", "b.txt")
        cp(Paths.get("a.txt"), "d")
        // The trailing slash makes the destination a directory that gets created, so the copy
        // lands at new/a.txt rather than in a file named new.
        cp("a.txt", "new/")
        // The missing parent deep is created on the way.
        cp("a.txt", Paths.get("deep/c.txt"))
        cp(Paths.get("a.txt"), Paths.get("p.txt"))
        assertEquals("a\n", read("b.txt"))
        assertEquals("a\n", read("d/a.txt"))
        assertEquals("a\n", read("new/a.txt"))
        assertEquals("a\n", read("deep/c.txt"))
        assertEquals("a\n", read("p.txt"))
    }

    @Test
    fun `cp copies a tree into a new directory and merges it over an existing one, keeping modes`() = shell {
        write("src/x.sh", "x"); write("src/sub/y.txt", "y")
        chmod("src/x.sh", "755")
        // dst does not exist yet, so src's contents become dst itself rather than dst/src.
        cp("src", "dst")
        assertEquals(listOf("sub/y.txt", "x.sh"), listing("dst"))
        assertEquals("rwxr-xr-x", permissionsAsString("dst/x.sh"))
        write("other/z.txt", "z"); write("other/sub/y.txt", "new y")
        // Copying onto an existing directory merges: x.sh stays, z.txt is added and the same-named
        // sub/y.txt is overwritten.
        cp("other", "dst")
        assertEquals(listOf("sub/y.txt", "x.sh", "z.txt"), listing("dst"))
        assertEquals("new y\n", read("dst/sub/y.txt"))
        write("file", "f")
        // A directory cannot be copied onto an existing regular file.
        assertThrows<IllegalArgumentException> { cp("src", "file") }
    }

    @Test
    fun `cp keeps or follows symlinks in a tree as symLinkFollowing says`() = shell {
        write("outside/o.txt", "o"); write("src/in.txt", "i")
        // inner is a relative link inside the tree, while outer is an absolute link to a file
        // outside it.
        tmp.resolve("src/inner").createSymbolicLinkPointingTo(Paths.get("in.txt"))
        tmp.resolve("src/outer").createSymbolicLinkPointingTo(tmp.resolve("outside/o.txt"))
        // Copies into a separate destination for each mode, checks that both entries still read
        // through to their content, and returns whether inner and outer are still links.
        fun copied(mode: Shell.SymlinkFollowing): Pair<Boolean, Boolean> {
            symLinkFollowing = mode
            val to = "dst-$mode"
            cp("src", to)
            assertEquals("o\n", read("$to/outer"))
            assertEquals("i\n", read("$to/inner"))
            return tmp.resolve("$to/inner").isSymbolicLink() to tmp.resolve("$to/outer").isSymbolicLink()
        }
        // The links sit inside the copied tree rather than being arguments, so FOLLOW_ARGUMENTS
        // keeps both as links, just as NEVER_FOLLOW does.
        assertEquals(true to true, copied(Shell.SymlinkFollowing.NEVER_FOLLOW))
        assertEquals(true to true, copied(Shell.SymlinkFollowing.FOLLOW_ARGUMENTS))
        // The relative target is copied as written and is not turned into an absolute path.
        assertEquals(Paths.get("in.txt"), tmp.resolve("dst-FOLLOW_ARGUMENTS/inner").readSymbolicLink())
        // FOLLOW_EXTERNAL replaces only outer, whose target lies outside src, with a copy of the
        // file; ALWAYS_FOLLOW replaces both.
        assertEquals(true to false, copied(Shell.SymlinkFollowing.FOLLOW_EXTERNAL))
        assertEquals(false to false, copied(Shell.SymlinkFollowing.ALWAYS_FOLLOW))
    }

    @Test
    fun `links that point at each other are copied as links, and resolving one ends`() = shell {
        write("src/f.txt", "f")
        // one and two point at each other, so neither can be resolved.
        tmp.resolve("src/one").createSymbolicLinkPointingTo(Paths.get("two"))
        tmp.resolve("src/two").createSymbolicLinkPointingTo(Paths.get("one"))
        // The preemptive timeout aborts the test after 10 s if the copy loops while following the
        // cycle.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            cp("src", "dst")
            assertEquals(Paths.get("two"), tmp.resolve("dst/one").readSymbolicLink())
            assertThrows<IOException> { read("src/one") }
        }
    }

    @Test
    fun `copyOptions remapSpec leaves files out and renames them`() = shell {
        write("src/lib/a.jar", "a"); write("src/b.tmp", "b"); write("src/c.txt", "c")
        // Rules are separated by newlines: -*.tmp drops b.tmp, and lib/ -> jars/ renames that
        // prefix, so lib/a.jar ends up as jars/a.jar.
        copyOptions.remapSpec = RemapSpec("-*.tmp\nlib/ -> jars/")
        cp("src", "dst")
        assertEquals(listOf("c.txt", "jars/a.jar"), listing("dst"))
    }

    @Test
    fun `mv renames a file, moves it into a directory and merges a tree`() = shell {
        write("a.txt", "a"); mkdir("d")
        // mv returns where the file ended up.
        assertEquals(tmp.resolve("b.txt"), mv("a.txt", "b.txt"))
        // The destination is an existing directory, so the file moves inside it as d/b.txt.
        assertEquals(tmp.resolve("d/b.txt"), mv(Paths.get("b.txt"), "d"))
        write("src/one.txt", "new"); write("src/sub/two.txt", "2")
        write("dst/one.txt", "old"); write("dst/sub/three.txt", "3")
        // The merge replaces one.txt with src's version, keeps dst's sub/three.txt next to the
        // incoming two.txt, and removes src.
        mv("src", Paths.get("dst"))
        assertFalse(exists("src"))
        assertEquals(listOf("one.txt", "sub/three.txt", "sub/two.txt"), listing("dst"))
        assertEquals("new\n", read("dst/one.txt"))
    }

    @Test
    fun `symLink makes links in its four forms, replacing a file, and keeps a relative target relative`() = shell {
        write("t.txt", "t"); write("stale", "s")
        // The existing file stale is replaced by a link, and the relative target t.txt is stored
        // as given.
        symLink("t.txt", "stale")
        assertEquals(Paths.get("t.txt"), tmp.resolve("stale").readSymbolicLink())
        assertEquals("t\n", read("stale"))
        // The next three calls cover the other String and Path combinations of target and link.
        symLink(tmp.resolve("t.txt"), tmp.resolve("abs"))
        symLink("t.txt", tmp.resolve("rel"))
        symLink(Paths.get("t.txt"), "rel2")
        assertEquals(tmp.resolve("t.txt"), tmp.resolve("abs").readSymbolicLink())
        // Relative targets resolve against the link's directory, so both links read t.txt.
        assertEquals(listOf("t\n", "t\n"), listOf(read("rel"), read("rel2")))
    }

    @Test
    fun `hardLink links a file, links into a directory and recreates a tree of links`() = shell {
        write("a.txt", "a"); mkdir("d")
        hardLink("a.txt", "b.txt")
        hardLink(tmp.resolve("a.txt"), "d")
        // Equal unix:ino values show that two names share one inode, which is what a hard link is.
        val inode = { p: String -> Files.getAttribute(tmp.resolve(p), "unix:ino") }
        assertEquals(inode("a.txt"), inode("b.txt"))
        assertEquals(inode("a.txt"), inode("d/a.txt"))
        write("src/sub/f.txt", "f")
        tmp.resolve("src/link").createSymbolicLinkPointingTo(Paths.get("sub/f.txt"))
        // For a directory, hardLink builds real directories and hard-links each file, while
        // symlinks are recreated with the same relative target, as the next two asserts check.
        hardLink("src", tmp.resolve("dst"))
        assertEquals(inode("src/sub/f.txt"), inode("dst/sub/f.txt"))
        assertEquals(Paths.get("sub/f.txt"), tmp.resolve("dst/link").readSymbolicLink())
        assertTrue(Files.isDirectory(tmp.resolve("dst/sub"), NOFOLLOW_LINKS))
    }

    @Test
    fun `RemapSpec parses include, exclude and rename rules and the most specific or later rule wins`() {
        val spec = RemapSpec("""
            lib/ -> jars/
            lib/native/ -> native/
            -lib/native/*.pdb
            docs/**
            -docs/**
        """.trimIndent())
        // A pattern ending in "/" is stored with "**" appended, and the exclusion keeps its
        // pattern without the leading "-".
        assertEquals(listOf("lib/**", "lib/native/**", "lib/native/*.pdb"), spec.remapRules.take(3).map { it.pattern })
        assertEquals(RemapSpec.IncludeExclude.EXCLUDE, spec.remapRules[2].mode)
        assertEquals(Paths.get("jars/a/b.jar"), spec map "lib/a/b.jar")
        assertEquals(Paths.get("native/x.so"), spec map "lib/native/x.so")
        // null means the path is excluded: the .pdb rule is the most specific match.
        assertNull(spec map "lib/native/x.pdb")
        assertNull(spec map "docs/readme")
        // A path that matches no rule is returned unchanged.
        assertEquals(Paths.get("other/file"), spec map "other/file")
        // An exclusion cannot also rename, so this line is a UserError.
        assertThrows<UserError> { RemapSpec("-a/ -> b/") }
    }
}
