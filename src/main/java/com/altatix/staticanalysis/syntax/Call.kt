/*
 * Holds one recognized call: its node, optional receiver, name and arguments.
 */
package com.altatix.staticanalysis.syntax

class Call(
    val node: Node,
    val receiver: Node?,
    val name: String,
    val args: List<Node>,
)
