package com.altatix.staticanalysis.syntax

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack

/**
 * Extension-to-grammar mapping and grammar availability.
 */
internal object SyntaxGrammars {
    /**
     * Inverted to extension to grammar. An extension listed under two grammars would keep only the
     * later one, so `h` must stay only under C.
     */
    private val BY_EXTENSION: Map<String, String> =
        mapOf(
            "java" to setOf("java"),
            "kotlin" to setOf("kt", "kts"),
            "python" to setOf("py", "pyi"),
            "go" to setOf("go"),
            "rust" to setOf("rs"),
            "typescript" to setOf("ts", "mts", "cts"),
            "tsx" to setOf("tsx"),
            "javascript" to setOf("js", "jsx", "mjs", "cjs"),
            "php" to setOf("php"),
            "c" to setOf("c", "h"),
            // A bare `.h` is ambiguous between C and C++; this default is C,
            // and `forPath` switches a recognizably C++ header to C++.
            "cpp" to
                setOf(
                    "cc", "cpp", "cxx", "c++", "hpp", "hh", "hxx", "h++", "ipp", "tpp",
                ),
            "swift" to setOf("swift"),
            "ruby" to setOf("rb", "rake", "gemspec", "ru"),
            "html" to setOf("html", "htm", "xhtml"),
        ).flatMap { (grammar, extensions) -> extensions.map { it to grammar } }.toMap()

    /** Human grammar names for notes and prompts. */
    val LABELS: Map<String, String> =
        mapOf(
            "java" to "Java",
            "kotlin" to "Kotlin",
            "python" to "Python",
            "go" to "Go",
            "rust" to "Rust",
            "typescript" to "TypeScript",
            "tsx" to "TSX",
            "javascript" to "JavaScript",
            "php" to "PHP",
            "c" to "C",
            "cpp" to "C++",
            "swift" to "Swift",
            "ruby" to "Ruby",
            "html" to "HTML",
        )

    /** Grammar groups that share a tree shape. */
    val JS: Set<String> = setOf("javascript", "typescript", "tsx")
    val TS: Set<String> = setOf("typescript", "tsx")
    val C_FAMILY: Set<String> = setOf("c", "cpp")

    /** Grammars of code: every mapped grammar except markup (HTML). */
    val CODE: Set<String> = (BY_EXTENSION.values.toSet() - "html")

    /** A `.h` whose body is plainly C++: `class`, `namespace`, a template head,
     * an access specifier, scope resolution, or the standard library. */
    private val CPP_HEADER = Regex("^\\s*(class|namespace|template\\s*<|public:|private:|protected:)|::|\\bstd::", RegexOption.MULTILINE)

    /**
     * The grammar for [path], or null when no syntax grammar applies. A `.h`
     * file whose first 16 KiB of [text] look like C++ is parsed as C++.
     */
    fun forPath(
        path: String,
        text: () -> String,
    ): String? {
        // The directory part is cut first, so a dot in a folder name is not read as an extension;
        // a name with no dot has no extension and maps to nothing. Matching ignores case: `Foo.H`
        // is treated as `h`.
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val grammar = BY_EXTENSION[extension] ?: return null
        // Text is fetched only for `.h` files, and only its first 16,384 characters are scanned,
        // which bounds regex work on large headers.
        if (extension == "h" && CPP_HEADER.containsMatchIn(text().take(16_384))) {
            return "cpp"
        }
        return grammar
    }

    /** Is this a C-family *header*, where C++ is a genuine possibility? */
    fun isHeader(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase() in
            setOf("h", "hh", "hpp", "hxx", "h++")

    /** Grammars already in the local tree-sitter-language-pack cache. */
    fun downloaded(): Set<String> =
        try {
            // Throwable, not Exception, is caught because a failed native load is an Error; every
            // grammar then counts as not downloaded and its files get the missing-grammar note.
            TreeSitterLanguagePack.downloadedLanguages().toSet()
        } catch (_: Throwable) {
            // Grammar bindings are native; if they cannot be loaded, report
            // no downloaded grammars instead of throwing.
            emptySet()
        }
}
