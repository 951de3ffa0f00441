package com.altatix.staticanalysis.pattern

/**
 * A text that counts how many characters a rule's pattern reads, and stops the rule once it has
 * read more than its budget.
 */
internal class Budgeted(
	private val text: String,
	private val rule: String,
	private var steps: Int = 50_000 + text.length * 200,
) : CharSequence {

	override val length: Int get() = text.length

	override fun get(index: Int): Char {
		// Every character the pattern reads spends one step, so a rescan of the same text counts
		// again.
		steps--
		if (steps < 0) throw PatternBudgetExceeded(rule)
		return text[index]
	}

	/**
	 * The slice is not metered; reads through it do not count against the budget.
	 */
	override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
		text.subSequence(startIndex, endIndex)

	override fun toString(): String = text
}
