package com.altatix.staticanalysis.pattern

/**
 * Rules aimed at credentials rather than code quality.
 */
object SecretRules {

    /** Obvious placeholders, not credentials: docs, templates, samples. */
    private val PLACEHOLDER = Regex(
        "(?i)^(\\{\\{.*}}|<.*>|%\\(.*\\)s)\$|\\\$\\{|example|sample|dummy|placeholder|" +
            "changeme|change_me|your[_-]|xxxx|\\*\\*\\*|redacted|fake"
    )

    /** All caps with underscores: a constant's name, not a secret. */
    private val NAME = Regex("^\\\$?[A-Z][A-Z0-9_]*\$")

    /**
     * Group 1 is the user name and group 2 the password; a password shorter than three characters
     * or longer than 128 is never reported.
     */
    private val URL_CREDENTIALS = Regex(
        """\b[a-z][a-z0-9+.-]{1,20}://([^/\s:@'\"]{1,64}):([^/\s:@'\"]{3,128})@[\w.-]+"""
    )

    /**
     * Shannon entropy in bits per character: "aabb" gives 1.0 and "abcd" gives 2.0, and an empty
     * string gives 0.0.
     */
    fun entropy(s: String): Double {
        if (s.isEmpty()) return 0.0
        val counts = s.groupingBy { it }.eachCount()
        return counts.values.fold(0.0) { acc, n ->
            val p = n.toDouble() / s.length
            acc + -p * kotlin.math.log(p, 2.0)
        }
    }

    /**
     * A value counts as a credential only if it passes all four tests; "abcd" fails both, with
     * exactly four distinct characters and entropy 2.0, below 2.5.
     */
    private fun realistic(value: String): Boolean =
        !PLACEHOLDER.containsMatchIn(value) && !NAME.matches(value) &&
            value.toSet().size > 3 && entropy(value) >= 2.5

    /**
     * Lowercase words such as "password" used as a value are excluded here, since the placeholder
     * pattern does not name them.
     */
    val ALL: List<PatternRule> = listOf(
        /**
         * The user name in a connection string is often fine to acknowledge
         * (`postgres://app:...`); it is the password this is about.
         */
        PatternRule(
            id = "url-credentials", title = "Credentials in a URL", severity = "concern",
            pattern = URL_CREDENTIALS,
            accept = { m ->
                m.groupValues[2].let { realistic(it) &&
                    it.lowercase() !in setOf("password", "pass", "secret") }
            },
            message = "This URL carries a user name and password. Move the password to configuration " +
                "or a secret store, and rotate it if it was real."
        )
    )
}
