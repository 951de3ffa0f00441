package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.StaticAnalyzer

/**
 * Finds changed lines and changed statements that match a table of risk patterns.
 */
class PatternAnalyzer(
	private val rules: List<PatternRule> = PatternRules.ALL,
	override val id: String = "patterns",
	override val name: String = "Patterns",
) : StaticAnalyzer {

	override fun appliesTo(path: String): Boolean = rules.any { it.appliesTo(path) }

	override fun analyze(
		input: AnalysisInput,
		cancelled: () -> Boolean,
	): List<AnalyzerFinding> {
		val findings = mutableListOf<AnalyzerFinding>()
		for (file in input.files) {
			// A cancelled run reports nothing, not the findings gathered so far.
			if (cancelled()) return emptyList()
			val applicable = rules.filter { it.appliesTo(file.path) }
			if (applicable.isEmpty()) continue
			// Statement rules judge whole statements, the others judge single added lines.
			val (statement, isolated) = applicable.partition { it.statement }
			// A file can get both line and statement findings when both kinds of rule apply.
			byLine(file, isolated, findings)
			byStatement(file, statement, findings)
		}
		return findings
	}

	/** A rule that judges the text on the changed line alone. */
	private fun byLine(file: ChangedFile, rules: List<PatternRule>, findings: MutableList<AnalyzerFinding>) {
		if (rules.isEmpty()) return
		// Each matching rule adds its own finding, so one line can yield several findings.
		for ((number, text) in file.addedLines()) {
			rules.asSequence()
				.filter { it.matches(text) }
				.mapTo(findings) { finding(file, it, number) }
		}
	}

	/**
	 * A rule that judges a whole written statement. Only statements that contain an added line are
	 * judged, and a finding is reported at the first added line inside the statement.
	 */
	private fun byStatement(file: ChangedFile, rules: List<PatternRule>, findings: MutableList<AnalyzerFinding>) {
		if (rules.isEmpty()) return
		// Sorted, so the first added line at or after the statement start can be found directly.
		val changed = file.added.toSortedSet()
		for (span in SqlStatements.split(file.lines)) {
			// The first added line at or after the statement's start; statements past the last
			// added line are skipped.
			val anchor = changed.tailSet(span.startLine).firstOrNull() ?: continue
			// An added line beyond the end means the statement itself holds no added line, so it
			// is not judged.
			if (anchor > span.endLine) continue
			rules.filter { it.matches(span.text) }.mapTo(findings) { finding(file, it, anchor) }
		}
	}

	private fun finding(file: ChangedFile, rule: PatternRule, line: Int) =
		AnalyzerFinding(
			analyzer = id,
			rule = rule.id,
			title = rule.title,
			file = file.path,
			line = line,
			message = rule.message,
			severity = rule.severity,
		)
}
