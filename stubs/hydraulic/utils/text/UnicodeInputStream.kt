// Stand-in for Hydraulic's own text utilities, which no registry serves: only the members this library calls.
package hydraulic.utils.text

import java.io.BufferedReader
import java.io.InputStream
import java.io.PushbackInputStream

object UnicodeInputStream {
    /** A reader of [stream] in the charset its byte order mark names, UTF-8 when it has none; the mark is skipped. */
    @JvmStatic
    fun streamToReader(stream: InputStream): BufferedReader {
        val input = PushbackInputStream(stream, 3)
        val head = input.readNBytes(3)
        val (charset, markLength) = when {
            head.size >= 3 && head[0] == 0xEF.toByte() && head[1] == 0xBB.toByte() && head[2] == 0xBF.toByte() -> Charsets.UTF_8 to 3
            head.size >= 2 && head[0] == 0xFE.toByte() && head[1] == 0xFF.toByte() -> Charsets.UTF_16BE to 2
            head.size >= 2 && head[0] == 0xFF.toByte() && head[1] == 0xFE.toByte() -> Charsets.UTF_16LE to 2
            else -> Charsets.UTF_8 to 0
        }
        input.unread(head, markLength, head.size - markLength)
        return input.reader(charset).buffered()
    }
}
