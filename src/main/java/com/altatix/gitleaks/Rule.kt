package com.altatix.gitleaks

import com.altatix.staticanalysis.pattern.SecretRules

/**
 * A gitleaks rule. [regex] finds a candidate, whose [secretGroup] (the first group when 0 and the
 * regex has one, else the whole match) holds the secret; the secret must reach [entropy] bits a
 * character. A rule with [keywords] runs only on text that holds one of them, in any case. [path]
 * narrows the rule to the files it matches; with no [regex], a matching path is the finding.
 */
class Rule(
    val id: String,
    val description: String = "",
    val regex: Regex? = null,
    val secretGroup: Int = 0,
    val entropy: Double = 0.0,
    val keywords: List<String> = emptyList(),
    val path: Regex? = null,
) {
    /** This rule's findings in [fragment]. */
    fun scan(fragment: Fragment): List<Finding> {
        if (path != null && !path.containsMatchIn(fragment.filePath)) return emptyList()
        if (regex == null) {
            return if (path == null) emptyList()
            else listOf(Finding(id, fragment.filePath, fragment.startLine, fragment.startLine, isFileMatch = true))
        }
        val text = fragment.raw
        if (keywords.isNotEmpty() && keywords.none { text.contains(it, ignoreCase = true) }) return emptyList()
        return regex.findAll(text).mapNotNull { match ->
            val group = if (secretGroup > 0) secretGroup else if (match.groups.size > 1) 1 else 0
            val secret = match.groups[group]?.value ?: return@mapNotNull null
            if (entropy > 0 && SecretRules.entropy(secret) < entropy) return@mapNotNull null
            val end = maxOf(match.range.first, match.range.last)
            Finding(id, fragment.filePath, line(text, match.range.first, fragment), line(text, end, fragment))
        }.toList()
    }

    private fun line(text: String, offset: Int, fragment: Fragment): Int =
        fragment.startLine + (0 until offset).count { text[it] == '\n' }
}
