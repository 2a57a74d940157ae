/*
 * Lets a jar's main method be called like any in-JVM tool: the manifest's Main-Class is loaded in
 * a new class loader over the jar and invoked with the arguments. The writer overload buffers the
 * output in memory and hands it to the stream overload, which does the real work. The exit code is
 * 0 when main returns and 1 when it throws.
 */
package hydraulic.shell.impl

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.jar.JarFile
import java.util.spi.ToolProvider

/**
 * Runs the Main-Class of a jar as a [ToolProvider]. While it runs, System.out and System.err are
 * pointed at the tool's streams, so only one jar runs at a time.
 */
class JarToolProviderWrapper(private val jar: Path) : ToolProvider {
    override fun name(): String = jar.fileName.toString()

    override fun run(out: PrintWriter, err: PrintWriter, vararg args: String): Int {
        // Output is held in memory until the jar has finished, so the caller's writers get nothing
        // while it runs.
        val (outBytes, errBytes) = ByteArrayOutputStream() to ByteArrayOutputStream()
        return run(PrintStream(outBytes, true), PrintStream(errBytes, true), *args).also {
            out.print(outBytes)
            err.print(errBytes)
            out.flush()
            err.flush()
        }
    }

    override fun run(out: PrintStream, err: PrintStream, vararg args: String): Int {
        val mainClass = JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue("Main-Class") }
            ?: throw IllegalArgumentException("$jar has no Main-Class in its manifest")
        // The lock is on the class object, not the instance, because System.setOut and
        // System.setErr affect the whole process.
        return synchronized(JarToolProviderWrapper::class.java) {
            val (oldOut, oldErr) = System.out to System.err
            System.setOut(out)
            System.setErr(err)
            try {
                URLClassLoader(arrayOf(jar.toUri().toURL()), javaClass.classLoader).use { loader ->
                    loader.loadClass(mainClass).getMethod("main", Array<String>::class.java).invoke(null, args)
                }
                0
            } catch (e: InvocationTargetException) {
                // Only an exception thrown by main itself becomes exit code 1; a missing class or
                // main method propagates to the caller.
                e.cause!!.printStackTrace(err)
                1
            } finally {
                out.flush()
                System.setOut(oldOut)
                System.setErr(oldErr)
            }
        }
    }
}
