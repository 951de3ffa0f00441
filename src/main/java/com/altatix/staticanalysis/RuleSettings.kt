package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternRule

/**
 * The rules adjusted: those silenced, those whose severity is changed, and those added as custom pattern rules.
 */
class RuleSettings(
  val off: Set<String> = emptySet(),
  val severity: Map<String, String> = emptyMap(),
  val custom: List<PatternRule> = emptyList()
) {
  /**
   * NONE is the empty setting: nothing silenced, no severity changed, no custom rules.
   */
  companion object {
    val NONE = RuleSettings()
  }
}
