package com.altatix.staticanalysis.syntax

import com.altatix.staticanalysis.TestFiles

/**
 * One parsed file: the tree, the bytes it came from, and the queries rules share.
 */
class Source(
    val path: String,
    val grammar: String,
    private val bytes: ByteArray,
    val root: Node,
) {
    /** Named nodes grouped by kind, built once. */
    val byKind: Map<String, List<Node>> by lazy {
        root.walk().filter { it.named }.groupBy { it.kind }
    }

    private val lines: List<String> by lazy {
        String(bytes, Charsets.UTF_8).lines()
    }

    /** Whether the whole file is test code. */
    val isTestFile: Boolean = TestFiles.isTest(path)

    /**
     * Offsets are in bytes, so only this slice is decoded; indexing the decoded string would drift
     * past multi-byte characters.
     */
    fun text(node: Node): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    /** One-based, as diagnostics carry it. */
    fun line(n: Int): String = lines.getOrNull(n - 1) ?: ""

    /**
     * Whether [node] is, or sits inside, a syntax error node.
     */
    fun inError(node: Node): Boolean {
        if (node.kind == "ERROR") return true
        return node.ancestors().any { it.kind == "ERROR" }
    }

    /**
     * Whether [node] is test code: in a test file, or, in Rust, inside a module or function
     * marked with an inline `#[cfg(test)]` / `#[test]` attribute.
     */
    fun inTest(node: Node): Boolean {
        if (isTestFile) return true
        if (grammar != "rust") return false
        return node.ancestors().any { ancestor ->
            (ancestor.kind == "mod_item" || ancestor.kind == "function_item") &&
                attributesOf(ancestor).any { RUST_TEST_ATTRIBUTE.matches(text(it)) }
        }
    }

    private fun attributesOf(item: Node): List<Node> {
        val parent = item.parent ?: return emptyList()
        val siblings = parent.children
        val at = siblings.indexOf(item)
        // Attributes are earlier siblings of the item. Scanning backward from it skips comments,
        // but any other node ends the run, so an attribute on an earlier item is not counted.
        return siblings.subList(0, at).asReversed()
            .takeWhile { it.kind == "attribute_item" || it.isComment }
            .filter { it.kind == "attribute_item" }
    }

    private companion object {
        /**
         * Matches #[test], #[tokio::test] and #[cfg(test)], allowing whitespace inside the
         * brackets.
         */
        val RUST_TEST_ATTRIBUTE = Regex("""#\[\s*(cfg\s*\(\s*test\s*\)|(tokio::)?test)\s*]""")
    }
}
