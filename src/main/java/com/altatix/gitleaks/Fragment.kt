package com.altatix.gitleaks

/** A piece of text to scan: [raw] is the text of [filePath] that begins on line [startLine]. */
class Fragment(val raw: String, val filePath: String, val startLine: Int = 1)

/**
 * One rule's match in a fragment, on lines [startLine]..[endLine]. A [isFileMatch] finding is a
 * rule that matched the file's path alone, and names no lines of its own.
 */
data class Finding(
    val ruleId: String,
    val filePath: String,
    val startLine: Int,
    val endLine: Int,
    val isFileMatch: Boolean = false,
) {
    /** The fingerprint a `.gitleaksignore` lists: `file:rule-id:line`. */
    val fingerprint: String get() = "$filePath:$ruleId:$startLine"
}

/** A config that cannot be used: not TOML, a rule without an id, or a regex that does not compile. */
class InvalidConfigException(message: String) : Exception(message)

/** How a scan runs: [ignore] lists the findings to drop. */
class ScanOptions(val ignore: IgnoreList = IgnoreList.NONE)
