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
            // The end line counts on from the start line, so the text before the match is read once.
            val start = fragment.startLine + newlines(text, 0, match.range.first)
            Finding(id, fragment.filePath, start, start + newlines(text, match.range.first, match.range.last))
        }.toList()
    }

    private fun newlines(text: String, from: Int, until: Int): Int = (from until until).count { text[it] == '\n' }
}
