package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalysisRefusal

/**
 * Raised by [Budgeted] when a rule's pattern reads too much of a single text. The message carries
 * the rule's name.
 */
class PatternBudgetExceeded(rule: String) : AnalysisRefusal(
	"the pattern of rule '$rule' takes too long on some text",
)
