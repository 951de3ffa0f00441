package com.altatix.staticanalysis

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** One static analyzer, run over the files of one change. */
interface StaticAnalyzer {
  /** A readable id, usually the tool's name. */
  val id: String

  /** The analyzer's display name. */
  val name: String

  /** The dispatcher this analyzer runs on. */
  val dispatcher: CoroutineDispatcher get() = Dispatchers.Default

  /** Whether this analyzer applies to a path, so it runs only on files it can read. */
  fun appliesTo(path: String): Boolean = true

  /**
   * Checks cancelled() between steps so a long run can stop early and return what it has.
   */
  fun analyze(input: AnalysisInput, cancelled: () -> Boolean): List<AnalyzerFinding>

  /** A stamp for the input; empty by default. */
  fun stamp(input: AnalysisInput): String = ""

  /**
   * Wraps analyze in a result; override it to add more to the result than the findings.
   */
  fun run(input: AnalysisInput, cancelled: () -> Boolean): AnalyzerResult = AnalyzerResult(analyze(input, cancelled))
}
