package com.altatix.staticanalysis.syntax

/**
 * A single syntax rule for the node kinds in [kinds] and the languages in [grammars]. [find]
 * returns the matching node, or null when there is no match.
 */
class SyntaxRule(
    val id: String,
    val title: String,
    val severity: String,
    val message: String,
    val source: String,
    val grammars: Set<String>,
    val kinds: Set<String>,
    val tests: Boolean? = null,
    val find: Source.(Node) -> Node?,
)
