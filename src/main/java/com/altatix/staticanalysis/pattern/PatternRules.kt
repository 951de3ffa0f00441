package com.altatix.staticanalysis.pattern

/**
 * The pattern rules, followed by the secret rules. Nothing here tries to
 * detect *bad* code. It names the places a human should answer for themselves.
 */
object PatternRules {

    /**
     * Build and CI files where a pasted download or a shell command runs unattended; a file is
     * matched by extension or by its bare name, so "dockerfile" and "makefile" carry no dot.
     */
    private val SCRIPTS = setOf(".sh", ".bash", ".zsh", ".yml", ".yaml", "dockerfile", ".mk", "makefile")

    /** File types the empty-catch rule applies to. */
    private val UNREAD_BRACES = setOf(".cs", ".dart", ".scala", ".groovy", ".vue", ".svelte")

    /**
     * The secret rules are appended last, so a caller walking this list in order reaches them
     * after every pattern rule.
     */
    val ALL: List<PatternRule> = listOf(
        PatternRule(
            id = "conflict-marker", title = "Merge conflict marker", severity = "blocker",
            pattern = Regex("^(<{7}|>{7})( |\$)|^={7}\$"),
            message = "This line is a merge conflict marker: the conflict was not resolved."
        ),
        PatternRule(
            id = "delete-without-where", title = "DELETE without WHERE", severity = "blocker", statement = true,
            pattern = Regex("""(?is)^\s*DELETE\s+FROM\s+[\w.\"`\[\]]+\s*(;|$)"""),
            message = "This DELETE has no WHERE clause and removes every row of the table."
        ),
        PatternRule(
            id = "update-without-where", title = "UPDATE without WHERE", severity = "blocker",
            statement = true,
            pattern = Regex("""(?is)^\s*UPDATE\s+[\w.\"`\[\]]+\s+SET\s+(?!.*\bWHERE\b).*"""),
            message = "This UPDATE has no WHERE clause and rewrites every row of the table."
        ),

        /**
         * Not dangerous in itself: irreversible. The comment asks the order and
         * the rollback, because the statement is fine run after the code using
         * the data stopped, and not before it.
         */
        PatternRule(
            id = "destructive-sql", title = "Destructive SQL", severity = "concern",
            pattern = Regex(
                """(?i)\b(DROP\s+(TABLE|COLUMN|DATABASE|SCHEMA)|TRUNCATE\s+TABLE|ALTER\s+TABLE\s+\S+\s+DROP)\b"""
            ),
            message = "This statement destroys data. Check it is intended, " +
                "that it runs after the code that stops using it is deployed, and how it is rolled back."
        ),
        PatternRule(
            id = "curl-pipe-shell", title = "curl piped to a shell", severity = "concern", extensions = SCRIPTS,
            pattern = Regex("""\b(curl|wget)\b[^|#]*\|\s*(sudo\s+)?(ba|z)?sh\b"""),
            message = "Piping a download straight into a shell runs whatever the server returns. " +
                "Download, verify a checksum, then run."
        ),
        PatternRule(
            id = "rm-rf-variable", title = "rm -rf on a variable", severity = "concern", extensions = SCRIPTS,
            pattern = Regex("""\brm\s+-[a-zA-Z]*[rR][a-zA-Z]*\s+["']?\${'$'}\{?\w+\}?/"""),
            message = "If this variable is ever empty the command removes from `/`. " +
                "Guard it with `\${VAR:?}` or check it first."
        ),

        /**
         * Noted, not judged: each of these is fine to commit.
         */
        PatternRule(
            id = "todo", title = "TODO", severity = "nit",
            syntaxless = true,
            pattern = Regex("""(#|//|/\*|--|<!--|\*)\s*.*\b(TODO|FIXME|XXX|HACK)\b"""),
            message = "A TODO left in the change. Link it to an issue, or do it now."
        ),

        PatternRule(
            id = "suppressed-check", title = "Check suppressed", severity = "question",
            syntaxless = true,
            pattern = Regex(
                "eslint-disable|@ts-(ignore|nocheck)|shellcheck\\s+disable|" +
                    "#\\s*noqa|NOSONAR|#pragma\\s+warning\\s+disable|" +
                    "@Suppress|@SuppressWarnings|\\[SuppressMessage"
            ),
            message = "A check is switched off here. Say why beside it, or fix what it flagged."
        ),

        PatternRule(
            id = "empty-catch", title = "Empty catch", severity = "concern",
            extensions = UNREAD_BRACES,
            pattern = Regex("""catch\s*(\([^)]*\))?\s*\{\s*\}"""),
            message = "This swallows the error silently. Handle it, log it with context, " +
                "or let it propagate; if ignoring it is right, say why in a comment."
        ),

        /**
         * Exceptions from `async void` cannot be caught by the caller, so they
         * can end the process.
         */
        PatternRule(
            id = "csharp-async-void", title = "async void", severity = "concern", extensions = setOf(".cs"),
            pattern = Regex("""\basync\s+void\s+\w+\s*\("""),
            message = "An `async void` method's exceptions cannot be caught by its caller and can " +
                "crash the process. Return `Task` unless it is an event handler."
        )
    ) + SecretRules.ALL
}
