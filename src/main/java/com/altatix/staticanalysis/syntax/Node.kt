package com.altatix.staticanalysis.syntax

/**
 * A syntax node with a link to its parent. `named` distinguishes real grammar nodes from
 * anonymous tokens (`{`, `;`); `field` is the role this node plays in its parent.
 */
class Node(
    val kind: String,
    val named: Boolean,
    val field: String?,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
) {
    val children = ArrayList<Node>(2)
    var parent: Node? = null
        private set

    internal fun add(child: Node) {
        // Sets the back-link that ancestors() and the attribute lookup follow.
        child.parent = this
        children += child
    }

    val isComment: Boolean get() = named && kind.contains("comment")

    /** Named children another rule can reason about (no comments, no punctuation). */
    val parts: List<Node>
        get() = children.filter { it.named && !it.isComment }

    fun field(name: String): Node? = children.firstOrNull { it.field == name }

    fun child(vararg kinds: String): Node? = children.firstOrNull { it.kind in kinds }

    /**
     * Only anonymous tokens match, so a named node whose kind equals the token is ignored.
     */
    fun hasToken(token: String): Boolean = children.any { !it.named && it.kind == token }

    fun ancestors(): Sequence<Node> = generateSequence(parent) { it.parent }

    /** Preorder walk — parents before children, children in source order. */
    fun walk(): Sequence<Node> = sequence {
        val stack = ArrayDeque<Node>()
        stack.addLast(this@Node)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            // Pushed in reverse so the first child is popped next, keeping source order; the
            // explicit stack keeps deep trees off the call stack.
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
        }
    }

    override fun toString() = "$kind[$startLine-$endLine]"
}
