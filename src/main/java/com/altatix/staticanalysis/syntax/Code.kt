/*
 * Recognizes calls and string-building expressions in syntax trees from several language grammars
 * by matching node kind names. call turns a recognized call node into a Call by reading
 * grammar-specific fields for receiver, name and arguments. It uses the local member helper to
 * split callee expressions, and callArgs to strip argument wrappers. isBuiltString builds on call
 * and the string kind sets to decide whether an expression assembles a string from more than plain
 * literals. The object holds only immutable sets, so each function depends only on its arguments.
 */
package com.altatix.staticanalysis.syntax

object Code {
    /**
     * Lists exactly the ten kinds that call has a branch for; any other kind makes call return
     * null.
     */
    val CALLS: Set<String> = setOf(
        "method_invocation",
        "object_creation_expression",
        "call_expression",
        "call",
        "new_expression",
        "macro_invocation",
        "function_call_expression",
        "member_call_expression",
        "nullsafe_member_call_expression",
        "scoped_call_expression",
    )

    val COMMENTS: Set<String> = setOf(
        "comment",
        "line_comment",
        "block_comment",
        "multiline_comment",
    )

    private val STRINGS: Set<String> = setOf(
        "string",
        "string_literal",
        "interpreted_string_literal",
        "raw_string_literal",
        "encapsed_string",
        "line_string_literal",
        "multi_line_string_literal",
        "template_string",
        "concatenated_string",
        "text_block",
        "char_literal",
    )

    /**
     * If a string node holds any of these kinds, isPlainString rejects it, so isBuiltString treats
     * that string as built.
     */
    private val INTERPOLATIONS: Set<String> = setOf(
        "interpolation",
        "template_substitution",
        "interpolated_expression",
        "interpolated_identifier",
        "variable_name",
        "string_interpolation",
        "simple_interpolation",
    )

    /**
     * Runs with source as receiver so text and grammar resolve against it; returns null for an
     * unknown kind or when a required callee or name field is absent.
     */
    fun call(source: Source, node: Node): Call? = with(source) {
        // Splits a callee expression into its receiver and the called name.
        fun member(callee: Node): Pair<Node?, String> {
            return when (callee.kind) {
                "navigation_expression" -> {
                    // Each lookup falls back to the next, ending with the whole callee text as the
                    // name, so an unusual shape still yields a name instead of null.
                    val suffix = callee.field("suffix") ?: callee.child("navigation_suffix")
                    val target = callee.field("target") ?: callee.parts.first()
                    val name = suffix?.field("suffix") ?: suffix?.parts?.lastOrNull() ?: callee
                    target to text(name)
                }
                "selector_expression" -> {
                    callee.field("operand") to text(callee.field("field") ?: callee)
                }
                "attribute" -> {
                    callee.field("object") to text(callee.field("attribute") ?: callee)
                }
                "member_expression" -> {
                    val receiver = callee.field("object")
                    val name = callee.field("property") ?: callee
                    receiver to text(name)
                }
                "field_expression" -> {
                    val receiver = callee.field("value") ?: callee.field("argument")
                    val name = callee.field("field") ?: callee
                    receiver to text(name)
                }
                "scoped_identifier", "qualified_identifier" -> {
                    // The path or scope becomes the receiver, so a::b yields receiver a and name
                    // b.
                    val parts = callee.field("path") ?: callee.field("scope")
                    val name = callee.field("name") ?: callee
                    parts to text(name)
                }
                else -> null to text(callee)
            }
        }

        return when (node.kind) {
            "call_expression" -> {
                // Kotlin and Swift put the callee as the first part and the arguments inside
                // call_suffix then value_arguments; other grammars expose function and arguments
                // fields.
                if (grammar == "kotlin" || grammar == "swift") {
                    val callee = node.parts.firstOrNull() ?: return null
                    val suffix = node.child("call_suffix")
                    val (receiver, name) = member(callee)
                    Call(node, receiver, name, callArgs(suffix?.child("value_arguments")))
                } else {
                    val callee = node.field("function") ?: return null
                    val (receiver, name) = member(callee)
                    Call(node, receiver, name, callArgs(node.field("arguments")))
                }
            }
            "call" -> {
                // Ruby calls carry receiver and method directly, and a bare method call keeps a
                // null receiver.
                if (grammar == "ruby") {
                    val receiver = node.field("receiver")
                    val method = node.field("method") ?: return null
                    Call(node, receiver, text(method), callArgs(node.field("arguments")))
                } else {
                    val callee = node.field("function") ?: return null
                    val (receiver, name) = member(callee)
                    Call(node, receiver, name, callArgs(node.field("arguments")))
                }
            }
            "method_invocation" -> {
                val receiver = node.field("object")
                val name = node.field("name") ?: return null
                Call(node, receiver, text(name), callArgs(node.field("arguments")))
            }
            "object_creation_expression" -> {
                // Constructor calls have no receiver; callLast reduces the type, so new
                // java.util.ArrayList<String>() gives the name ArrayList.
                val callee = node.field("type") ?: node.child("name", "qualified_name")
                val name = callLast(this, callee)
                    ?: return null
                val args = node.field("arguments") ?: node.child("arguments")
                Call(node, null, name, callArgs(args))
            }
            "function_call_expression" -> {
                val name = callLast(this, node.field("function"))
                    ?: return null
                Call(node, null, name, callArgs(node.field("arguments")))
            }
            "macro_invocation" -> {
                val name = callLast(this, node.field("macro"))
                    ?: return null
                // Macro arguments are not collected, so args is always empty for this kind.
                Call(node, null, name, emptyList())
            }
            "new_expression" -> {
                val name = callLast(this, node.field("constructor"))
                    ?: return null
                Call(node, null, name, callArgs(node.field("arguments")))
            }
            "member_call_expression", "nullsafe_member_call_expression" -> {
                val receiver = node.field("object")
                val name = node.field("name") ?: return null
                Call(node, receiver, text(name), callArgs(node.field("arguments")))
            }
            "scoped_call_expression" -> {
                val receiver = node.field("scope")
                val name = node.field("name") ?: return null
                Call(node, receiver, text(name), callArgs(node.field("arguments")))
            }
            else -> null
        }
    }

    fun isString(node: Node): Boolean = node.kind in STRINGS

    /**
     * A string is plain only when no node yielded by walk() has an interpolation kind, so a
     * template with a substitution is not plain.
     */
    fun isPlainString(node: Node): Boolean =
        isString(node) && node.walk().none { it.kind in INTERPOLATIONS }

    fun isBuiltString(source: Source, node: Node): Boolean {
        if (isString(node)) {
            return !isPlainString(node)
        }
        // True when some operand is or builds a string and some operand is not a plain string; "a"
        // + name is true, while "a" + "b" is false because both operands are plain.
        if (node.kind in setOf("binary_expression", "binary_operator", "additive_expression")) {
            val operands = node.parts
            if (operands.any { isString(it) || isBuiltString(source, it) } &&
                operands.any { !isPlainString(it) }
            ) {
                return true
            }
            return false
        }
        if (node.kind == "parenthesized_expression") {
            return node.parts.any { isBuiltString(source, it) }
        }
        // Any other node counts only as a formatting call whose receiver or an argument is a
        // string node, such as "%d".formatted(n) or format("%d", n).
        val call = call(source, node) ?: return false
        val builders = setOf("format", "Sprintf", "sprintf", "formatted", "concat")
        if (call.name in builders &&
            ((call.receiver != null && isString(call.receiver)) ||
                call.args.any { isString(it) })
        ) {
            return true
        }
        return false
    }

    fun unwrap(node: Node): Node {
        // Strips only parentheses holding exactly one part, recursively, so ((x)) becomes x.
        if (node.kind == "parenthesized_expression" && node.parts.size == 1) {
            return unwrap(node.parts.single())
        }
        return node
    }

    /**
     * A non-null node with only unnamed children counts as empty; null is never empty.
     */
    fun isEmptyBlock(node: Node?): Boolean =
        node != null && node.children.none { it.named }

    /**
     * A null list gives an empty list; argument wrappers are replaced by their value field, else
     * their last part, else themselves, so callers see the expressions.
     */
    private fun callArgs(list: Node?): List<Node> =
        (list?.parts ?: emptyList()).map {
            if (it.kind == "argument" || it.kind == "value_argument") {
                it.field("value") ?: it.parts.lastOrNull() ?: it
            } else {
                it
            }
        }

    /**
     * Keeps the text after the last '.', then '::', then '->', so a.b::c gives c and $x->y gives
     * y; a null node gives null.
     */
    private fun callLast(source: Source, n: Node?): String? =
        // A generic type is named by its type alone, so "ArrayList<String>" gives "ArrayList".
        (if (n?.kind == "generic_type") n.parts.firstOrNull() else n)
            ?.let { source.text(it).substringAfterLast('.').substringAfterLast("::").substringAfterLast("->").trim() }
}
