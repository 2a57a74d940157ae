// Stand-in for Hydraulic's own error types, which no registry serves: only the members this library calls.
package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path

/** An error caused by what the user asked for or gave, with a message meant for them. */
open class UserError @JvmOverloads constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** A missing file, with the reason it was needed. */
class ExtendedNoSuchFileException(val path: Path, val requiredBecause: String?) :
    NoSuchFileException(path.toString(), null, if (requiredBecause != null) "required because $requiredBecause" else null)
