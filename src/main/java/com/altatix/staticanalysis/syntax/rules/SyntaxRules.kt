/*
 * Exposes the common rules followed by the language-specific rules as one list.
 */
package com.altatix.staticanalysis.syntax.rules

import com.altatix.staticanalysis.syntax.SyntaxRule

object SyntaxRules {
    /** Every syntax rule. */
    val ALL: List<SyntaxRule> = CommonRules.ALL + LanguageRules.ALL
}
