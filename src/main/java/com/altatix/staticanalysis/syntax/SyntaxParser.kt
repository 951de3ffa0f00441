/*
 * Builds a language-neutral tree of Node values from source text by running a depth-first
 * tree-sitter cursor pass inside ParseLimit.run. A stack of built nodes mirrors the cursor's path
 * from the root. Its top is the parent for the next node, so each new node is attached to the top
 * and then pushed. The result bundles the path, grammar, UTF-8 bytes and root into a Source.
 */
package com.altatix.staticanalysis.syntax

import com.altatix.sourceparser.ParseLimit

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack

/** Parses source text into the neutral tree via tree-sitter; all languages share one walk. */
object SyntaxParser {
    fun parse(path: String, grammar: String, text: String): Source = ParseLimit.run {
        // Tree-sitter offsets count UTF-8 bytes, not chars, so the byte form is kept with the
        // tree.
        val bytes = text.toByteArray(Charsets.UTF_8)
        TreeSitterLanguagePack.getParser(grammar).use { parser ->
            parser.parse(text).orElseThrow {
                IllegalStateException("Tree-sitter returned no tree for $path")
            }.use { tree ->
                tree.walk().use { cursor ->
                    val root = cursor.node().use { node(it, field = null) }
                    val stack = mutableListOf(root)
                    // Descend whenever possible; otherwise climb until a sibling exists; stop when
                    // the root has no parent.
                    walk@ while (true) {
                        if (cursor.gotoFirstChild()) {
                            val child = cursor.node().use { node(it, cursor.fieldName().orElse(null)) }
                            stack.last().add(child)
                            stack.add(child)
                        } else {
                            while (!cursor.gotoNextSibling()) {
                                if (!cursor.gotoParent()) {
                                    break@walk
                                }
                                // Each level climbed drops one finished ancestor, keeping the
                                // stack aligned with the cursor.
                                stack.removeAt(stack.lastIndex)
                            }
                            // Pops the node just finished so the sibling attaches to their shared
                            // parent.
                            stack.removeAt(stack.lastIndex)
                            val sibling =
                                cursor.node().use { node(it, cursor.fieldName().orElse(null)) }
                            stack.last().add(sibling)
                            stack.add(sibling)
                        }
                    }
                    Source(path, grammar, bytes, root)
                }
            }
        }
    }

    private fun node(node: io.xberg.treesitterlanguagepack.Node, field: String?): Node = Node(
        kind = node.kind(),
        named = node.isNamed(),
        field = field,
        startByte = node.startByte().toInt(),
        endByte = node.endByte().toInt(),
        startLine = node.startPosition().row().toInt() + 1,
        endLine = node.endPosition().let { if (it.column() == 0L && it.row() > node.startPosition().row()) it.row().toInt() else it.row().toInt() + 1 },
    )
}
