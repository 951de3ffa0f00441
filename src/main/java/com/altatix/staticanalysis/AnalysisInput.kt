package com.altatix.staticanalysis

import java.nio.file.Path

/**
 * Everything an analyzer needs to know about one pull request.
 *
 * [files] carry the added lines to analyze; [root] is the root to lint and grep. It is optional, so
 * [files] alone may be the whole input.
 */
class AnalysisInput(
  val files: List<ChangedFile>,
  val root: Path? = null,
  val rules: RuleSettings = RuleSettings.NONE,

  /** The reviewed revision. */
  val revision: String? = null,
  /** The change's repository. */
  val repository: String = "",
)
