package com.altatix.staticanalysis

/** Everything a configured set of analyzers produced for a pull request. */
data class AnalysisReport(
  val findings: List<AnalyzerFinding> = emptyList(),
  val ran: List<String> = emptyList(),
  val failed: List<String> = emptyList(),
  val millis: Long = 0,
  val notes: List<String> = emptyList(),
  /** How many findings were muted. */
  val muted: Int = 0,
) {
  /** Findings attached to [path]. */
  fun on(path: String): List<AnalyzerFinding> = findings.filter { it.file == path }

  /**
   * EMPTY is what a run with no analyzers yields: no findings, nothing ran or failed, zero millis
   * and nothing muted.
   */
  companion object {
    val EMPTY = AnalysisReport()
  }
}
