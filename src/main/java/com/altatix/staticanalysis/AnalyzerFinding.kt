package com.altatix.staticanalysis

/**
 * One issue an analyzer reported, normalized across the different tools behind [analyzer].
 *
 * [side] records which side of the change was scanned.
 */
data class AnalyzerFinding(
  val analyzer: String,
  val rule: String,
  val title: String,
  val file: String,
  val line: Int,
  val message: String,
  val severity: String,
  val side: String = "head",
)
