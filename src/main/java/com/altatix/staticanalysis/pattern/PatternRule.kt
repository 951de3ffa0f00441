package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.TestFiles
import com.altatix.staticanalysis.syntax.SyntaxGrammars
import java.util.Locale

/**
 * One risk the pattern analyzer looks for.
 *
 * A rule matches a changed line alone, or a whole statement as the parser reads it.
 *
 * [extensions] narrows a rule to files with these endings. [tests] narrows it to test code, or to
 * code that is not a test. [statement] judges the whole statement instead of the changed lines,
 * and only in `.sql` files. [syntaxless] keeps it off files a grammar reads. [accept] vetoes a
 * match outright. [guarded] meters the pattern against catastrophic backtracking.
 */
data class PatternRule(
	val id: String,
	val title: String,
	val severity: String,
	val pattern: Regex,
	val message: String,
	val extensions: Set<String> = emptySet(),
	val tests: Boolean? = null,
	val syntaxless: Boolean = false,
	val statement: Boolean = false,
	val accept: (MatchResult) -> Boolean = { true },
	val guarded: Boolean = false,
) {

	/** Whether this rule applies to the file at the given repository-relative path. */
	fun appliesTo(path: String): Boolean {
		val file = path.lowercase(Locale.ROOT)
		// Endings are compared on the lowercased path, so listed extensions must be lowercase to
		// ever match.
		if (extensions.isNotEmpty() && extensions.none(file::endsWith)) return false
		if (statement && !file.endsWith(".sql")) return false
		// The path is passed unlowered here and to the test check below.
		if (syntaxless && SyntaxGrammars.forPath(path) { "" } != null) return false
		return tests == null || tests == TestFiles.isTest(path)
	}

	/** Whether this rule fires on [text]: a changed line, or a whole written statement. */
	fun matches(text: String): Boolean {
		// The budget starts at 50,000 plus 200 per character: a 100-character line allows 70,000
		// reads.
		val source: CharSequence = if (guarded) Budgeted(text, id) else text
		// Matching stops at the first match that accept approves; an exceeded budget throws
		// instead of returning false.
		return pattern.findAll(source).any(accept)
	}
}
