package com.altatix.staticanalysis.pattern

/**
 * Splits SQL into statements, each carrying the lines it begins and ends on.
 *
 * Strings and comments are walked through rather than stripped from their
 * lines, so a semicolon inside them does not end a statement.
 */
object SqlStatements {

    /**
     * Lines are 1-based and inclusive, so a statement on a single line has equal start and end.
     */
    class Statement(val text: String, val startLine: Int, val endLine: Int)

    fun split(lines: List<String>): List<Statement> {
        val statements = mutableListOf<Statement>()
        val current = StringBuilder()
        // Stays -1 until a non-space character outside a string or comment is kept, so a semicolon
        // after only blanks or comments yields no statement.
        var start = -1
        var quote: Char? = null
        var blockComment = false

        for ((index, raw) in lines.withIndex()) {
            val line = index + 1
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                val next = raw.getOrNull(i + 1)
                when {
                    blockComment -> {
                        if (c == '*' && next == '/') {
                            // Skips the slash as well as the star; the shared increment below
                            // moves past it.
                            blockComment = false; i++
                        }
                    }
                    // A quote ends at the next identical character, so a doubled '' closes and
                    // reopens the string and the text stays intact.
                    quote != null -> {
                        current.append(c)
                        if (c == quote) quote = null
                    }
                    // The rest of the line is a comment, but a string or block comment still open
                    // carries over to the next line.
                    c == '-' && next == '-' -> break
                    // The opening characters are skipped and not appended, so comments never reach
                    // the statement text.
                    c == '/' && next == '*' -> { blockComment = true; i += 2; continue }
                    c == ';' -> {
                        if (start > 0 && current.isNotBlank())
                            statements += Statement(current.toString().trim(), start, line)
                        current.setLength(0)
                        start = -1
                    }
                    else -> {
                        // A quote character opens a string but is kept in the text, so a statement
                        // can begin with a quoted identifier.
                        if (c == '"' || c == '\'' || c == '`') quote = c
                        if (start < 0 && !c.isWhitespace()) start = line
                        current.append(c)
                    }
                }
                i++
            }
            // Keeps the line break, so patterns with dot-all can span the lines of one statement.
            current.append('\n')
        }
        // A final statement without a terminating semicolon is still kept.
        // Such a statement is taken to end on the last line of input, even when trailing lines
        // are blank.
        if (start > 0 && current.isNotBlank())
            statements += Statement(current.toString().trim(), start, lines.size)
        return statements
    }
}
