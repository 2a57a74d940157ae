/*
 * Pairs a callback that reads an InputStream with a spec string.
 */
package hydraulic.shell.impl

import java.io.InputStream

data class HandlerAndSpec(
    val handler: (InputStream) -> Unit,
    val spec: String
)
