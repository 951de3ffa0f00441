package com.altatix.staticanalysis

import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** A changed file holding [text]; every line is added unless [added] says which. */
fun changed(path: String, text: String, added: Set<Int>? = null): ChangedFile {
  val lines = text.trimIndent().lines()
  return ChangedFile(path, lines, added ?: (1..lines.size).toSet())
}

/** Runs the analyzers over the files as a caller does. */
fun analyze(
  vararg files: ChangedFile,
  root: Path? = null,
  rules: RuleSettings = RuleSettings.NONE,
  revision: String? = null,
  analyzers: List<StaticAnalyzer> = Analyzers.builtIn(),
): AnalysisReport = runBlocking { StaticAnalysis(analyzers).run(AnalysisInput(files.toList(), root, rules, revision)) }

/** Each finding as `file:line analyzer/rule`. */
val AnalysisReport.keys: List<String> get() = findings.map { "${it.file}:${it.line} ${it.analyzer}/${it.rule}" }
