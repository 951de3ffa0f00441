package com.altatix.staticanalysis

/** A rule one analyzer can report, keyed by analyzer and [id] together. */
data class RuleInfo(
  val analyzer: String,
  val id: String,
  val title: String,
  val severity: String,
  val message: String,
  val source: String? = null
) {
  /**
   * Joins analyzer and id, so rules with the same id from different analyzers stay distinct, e.g.
   * "a/x" versus "b/x".
   */
  val key: String get() = "$analyzer/$id"
}
