// The README's example: a short tour of hydraulic.shell. Run it with `mvn -B -q test-compile exec:java`.
import hydraulic.shell.Shell
import java.nio.file.Paths

fun main() {
    Shell.at(Paths.get(System.getProperty("java.io.tmpdir"))).use { shell ->
        with(shell) {
            // A new temp directory, deleted again when the shell is closed.
            cd(mktmp())
            write("project/README.txt", "An example project")
            write("project/src/hello.sh", "echo hello")
            val listing = "ls project >return:lines"()
            println("ls project: $listing")
            cp("project", "copy")
            tar("copy", "copy.tar.gz")
            extract("copy.tar.gz", "extracted")
            println(tree("extracted"))
        }
    }
}
