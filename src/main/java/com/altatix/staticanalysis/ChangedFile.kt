package com.altatix.staticanalysis

/** A changed file, its content at the reviewed revision, and the lines the change adds. */
class ChangedFile(val path: String, val lines: List<String>, val added: Set<Int>) {
  /** (line number, line text) for each added line, in file order. */
  fun addedLines(): Sequence<Pair<Int, String>> = added.sorted().asSequence().mapNotNull { n -> lines.getOrNull(n - 1)?.let { n to it } }
}
