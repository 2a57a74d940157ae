// Stand-in for Hydraulic's own text utilities, which no registry serves: only the members this library calls.
package hydraulic.kotlin.utils.text

/** Joins the items' strings with newlines. */
fun Iterable<Any?>.joinToLines(): String = joinToString("\n")

/** Cuts this text to [length] characters, ending it with [suffix] when anything was cut. */
fun String.truncate(length: Int, suffix: String): String = if (this.length <= length) this else take(length) + suffix

/** Splits text at \n, \r\n or \r. */
fun splitToLineSequence(text: String): Sequence<String> = text.lineSequence()

/** Splits this text at \n, \r\n or \r. A line break at the very end starts no further line. */
fun String.splitToLineList(): List<String> = lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }

/** One "• item" line for each item. */
fun <T> Iterable<T>.bulletedList(transform: (T) -> String): String = joinToString("\n") { "• " + transform(it) }

/** Lower case hex digits, two for each byte. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/** Puts [arg] in single quotes when a shell would split it or treat its characters specially. */
fun maybeQuote(arg: String): String =
    if (arg.isNotEmpty() && arg.all { it.isLetterOrDigit() || it in "-_./=:,+@%" }) arg
    else "'" + arg.replace("'", "'\\''") + "'"

/**
 * Splits a command line at unquoted white space. Each word comes with the quote character that
 * opened it, or null when it began unquoted; the quotes themselves are dropped.
 */
fun splitQuoted(line: String): List<Pair<String, Char?>> {
    val words = ArrayList<Pair<String, Char?>>()
    val word = StringBuilder()
    var inWord = false
    var firstQuote: Char? = null
    var quote: Char? = null
    for (c in line) {
        when {
            quote != null && c == quote -> quote = null
            quote != null -> word.append(c)
            c == '\'' || c == '"' -> {
                if (!inWord) firstQuote = c
                inWord = true
                quote = c
            }
            c.isWhitespace() -> {
                if (inWord) words += word.toString() to firstQuote
                word.clear()
                inWord = false
                firstQuote = null
            }
            else -> {
                inWord = true
                word.append(c)
            }
        }
    }
    require(quote == null) { "Unterminated $quote quote in: $line" }
    if (inWord) words += word.toString() to firstQuote
    return words
}
