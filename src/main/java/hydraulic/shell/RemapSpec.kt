/*
 * Decides, for each path, whether it is dropped, kept as is or moved under a new base, using an
 * ordered list of include and exclude rules with Ant-style patterns. Rules come either ready-made
 * or parsed from text with one rule per line. In the text form, a leading '-' marks an exclude, "
 * -> " separates a target, and a trailing '/' covers everything below that folder. map adds a
 * leading slash to the path and to each pattern, and keeps the matching rule with the shortest
 * unmatched remainder. That rule then decides the result.
 */
package hydraulic.shell

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError
import org.springframework.util.AntPathMatcher
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import java.nio.file.Paths

class RemapSpec(val remapRules: List<Rule>) {
    enum class IncludeExclude {
        INCLUDE,
        EXCLUDE
    }

    private val logger = Logger.tag("remap")

    data class Rule(
        val mode: IncludeExclude,
        val pattern: String,
        val target: String?
    ) {
        // Parsed text reports the same problem earlier as a UserError, so this check matters only
        // for rules built directly.
        init {
            if (mode == IncludeExclude.EXCLUDE && target != null)
                throw IllegalStateException("Exclude patterns cannot have a target.")
        }
    }

    constructor(spec: String): this(parseRules(spec))

    infix fun map(path: String): Path? {
        val mappedPath = if (path.startsWith('/')) path else "/$path"
        var mostSpecific: Rule? = null
        var mostSpecificPatternMappedPart: String? = null
        val antPathMatcher = AntPathMatcher()
        for (remapRule in remapRules) {
            val pattern = if (remapRule.pattern.startsWith('/')) remapRule.pattern else "/${remapRule.pattern}"
            val match = antPathMatcher.match(pattern, mappedPath)
            logger.trace { "Matching $pattern against $mappedPath = $match" }
            if (match) {
                val patternMappedPart = antPathMatcher.extractPathWithinPattern(pattern, mappedPath)
                // Int.MAX_VALUE lets the first match always win. Because the comparison is <=, a
                // later rule of equal length replaces an earlier one.
                val length = mostSpecificPatternMappedPart?.length ?: Int.MAX_VALUE
                logger.trace { "Length of pattern mapped part '$patternMappedPart' is ${patternMappedPart.length} vs $length" }
                if (patternMappedPart.length <= length) {
                    mostSpecific = remapRule
                    mostSpecificPatternMappedPart = patternMappedPart
                }
            }
        }
        logger.trace { "Most specific rule for $path = $mostSpecific" }
        return when(mostSpecific) {
            null -> Paths.get(path)
            else -> {
                if (mostSpecific.mode == IncludeExclude.EXCLUDE) null
                else {
                    // An include without a target keeps the original path.
                    mostSpecific.target?.let { target ->
                        Paths.get(target).resolve(checkNotNull(mostSpecificPatternMappedPart))
                    } ?: Paths.get(path)
                }
            }
        }
    }

    private companion object {
        private fun parseRules(spec: String): List<Rule> {
            val lines = spec.splitToLineList().map { it.trim() }
            return lines.mapNotNull { line ->
                if (line.isBlank()) null
                else {
                    // Lines are already trimmed and blank ones are skipped, so line[0] exists.
                    val mode = if (line[0] == '-') IncludeExclude.EXCLUDE else IncludeExclude.INCLUDE
                    val prefix = if (mode == IncludeExclude.EXCLUDE) 1 else 0
                    val parts = line.drop(prefix).split(" -> ")
                    val mappedPath = parts[0].let {
                        if (it.endsWith("/")) "${it}**" else it
                    }
                    val target = if (parts.size == 2) parts[1] else null
                    if (mode == IncludeExclude.EXCLUDE && target != null)
                        throw UserError("Exclude rules in a copy/extract spec may not have a target.")
                    Rule(mode, mappedPath, target)
                }
            }
        }
    }
}
