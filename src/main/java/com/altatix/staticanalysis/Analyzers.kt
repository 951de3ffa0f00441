package com.altatix.staticanalysis

import com.altatix.staticanalysis.opengrep.OpenGrepAnalyzer
import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.pattern.PatternRules
import com.altatix.staticanalysis.secrets.SecretsAnalyzer
import com.altatix.staticanalysis.syntax.SyntaxAnalyzer
import com.altatix.staticanalysis.syntax.rules.SyntaxRules

/** The analyzers that ship with the module. */
object Analyzers {

  /** Every shipped analyzer, each with its default configuration. */
  fun builtIn(): List<StaticAnalyzer> = listOf(
    PatternAnalyzer(),
    SecretsAnalyzer(),
    SyntaxAnalyzer(),
    OpenGrepAnalyzer(),
  )

  /** The shipped catalogs, for rule configuration and listing. */
  fun catalog(): List<RuleInfo> =
    PatternRules.ALL.map {
      // Pattern rules carry no source, so the RuleInfo field for it keeps its default.
      RuleInfo("patterns", it.id, it.title, it.severity, it.message)
    } +
      SyntaxRules.ALL.map {
        // Each catalog is tagged with its analyzer's name, so a rule id only needs to be unique
        // within one analyzer.
        RuleInfo("syntax", it.id, it.title, it.severity, it.message, it.source)
      } +
      OpenGrepAnalyzer.catalog +
      SecretsAnalyzer.catalog
}
