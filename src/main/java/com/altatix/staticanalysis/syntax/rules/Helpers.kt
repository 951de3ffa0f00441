package com.altatix.staticanalysis.syntax.rules

import com.altatix.staticanalysis.syntax.Node
import com.altatix.staticanalysis.syntax.Source

/**
 * Any function kind, lambdas included, bounds the search in insideIf.
 */
private val FUNCTIONS = setOf(
    "function_declaration",
    "method_declaration",
    "function_definition",
    "function_item",
    "method",
    "singleton_method",
    "func_literal",
    "arrow_function",
    "function_expression",
    "lambda_literal",
    "lambda",
    "closure_expression",
    "constructor_declaration",
)

private val NAMED_FUNCTIONS = setOf(
    "function_declaration",
    "method_declaration",
    "function_definition",
    "function_item",
    "method",
    "singleton_method",
    "constructor_declaration",
)

/** The name of the nearest enclosing named function, or null. */
fun enclosingFunction(source: Source, node: Node): String? {
    // Anonymous functions and lambdas are not in this set, so the search passes through them to a
    // named one.
    val fn = node.ancestors().firstOrNull { it.kind in NAMED_FUNCTIONS } ?: return null
    // Declarators may nest one level, as in a C function declarator, so the inner declarator is
    // tried first.
    val name = fn.field("name")
        ?: fn.field("declarator")?.let { it.field("declarator") ?: it }
        ?: fn.child("simple_identifier", "identifier")
    return name?.let { source.text(it) }
}

/** True when [node] sits inside an if, looking no further out than the nearest enclosing function. */
fun insideIf(source: Source, node: Node): Boolean = node.ancestors()
    .takeWhile { it.kind !in FUNCTIONS }
    .any { it.kind == "if_statement" || it.kind == "if_expression" || it.kind == "if" }

/** Whitespace-stripped source text ("b \n < c" -> "b<c"), for whitespace-insensitive comparisons. */
fun textOf(source: Source, node: Node?): String? = node?.let { source.text(it).filterNot(Char::isWhitespace) }

/** A numeric literal's value ("22L" -> 22.0), or null when it is not a number. */
fun number(source: Source, node: Node?): Double? = node?.let {
    // Only one trailing "L" or "f" is stripped, so "1_000L" becomes 1000.0 and hex text yields
    // null.
    source.text(it).replace("_", "").removeSuffix("L").removeSuffix("f").toDoubleOrNull()
}
