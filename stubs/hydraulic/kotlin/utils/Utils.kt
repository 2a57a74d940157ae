// Stand-in for Hydraulic's own Kotlin utilities, which no registry serves: only the members this library calls.
package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property read from the JVM system property of the same name, or [default] when that isn't set. */
fun intSystemProperty(default: Int): ReadWriteProperty<Any?, Int> = SystemProperty(default, String::toInt)

/** A property read from the JVM system property of the same name, or [default] when that isn't set. */
fun longSystemProperty(default: Long): ReadWriteProperty<Any?, Long> = SystemProperty(default, String::toLong)

private class SystemProperty<T : Any>(private val default: T, private val parse: (String) -> T) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = System.getProperty(property.name)?.let(parse) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        System.setProperty(property.name, value.toString())
    }
}

/** Copies this stream into [out] and returns the number of bytes copied. */
fun InputStream.fasterTransferTo(out: OutputStream): Long = transferTo(out)

/** Throws [ExtendedNoSuchFileException] unless [file] is an existing regular file. */
fun verifyIsExistingFile(file: Path): Path {
    if (!Files.isRegularFile(file)) throw ExtendedNoSuchFileException(file, "it must be an existing file")
    return file
}

/** Throws [ExtendedNoSuchFileException], naming [requiredBecause], unless this path exists. */
fun Path.verifyExists(requiredBecause: String? = null): Path {
    if (!Files.exists(this)) throw ExtendedNoSuchFileException(this, requiredBecause)
    return this
}
