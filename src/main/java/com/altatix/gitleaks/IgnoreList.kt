package com.altatix.gitleaks

import java.nio.file.Files
import java.nio.file.Path

/** The fingerprints of a `.gitleaksignore`, `file:rule-id:line`, whose findings a scan drops. */
class IgnoreList(private val fingerprints: Set<String>) {

    fun ignores(finding: Finding): Boolean = finding.fingerprint in fingerprints

    companion object {
        /** Ignores nothing. */
        val NONE = IgnoreList(emptySet())

        /** A leading commit is dropped, so `commit:file:rule-id:line` ignores the finding wherever it is. */
        private val COMMIT = Regex("^[0-9a-fA-F]{7,64}:(?=.+:.+:\\d+$)")

        /** One fingerprint a line; blank lines and `#` comments are skipped. */
        fun load(path: Path): IgnoreList = IgnoreList(
            Files.readAllLines(path).map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { it.replaceFirst(COMMIT, "") }
                .toSet(),
        )
    }
}
