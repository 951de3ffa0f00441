package com.altatix.staticanalysis

/**
 * Paths matched here are treated as test code, wherever the match falls in the path.
 */
object TestFiles {
  // Test directories, files named with a Test/Tests/Spec/IT or .test/.spec suffix, and the test_ and _test naming
  // used by Go, Python and Elixir.
  private val TEST = "(^|/)(test|tests|spec|specs|__tests__|androidTest|testFixtures)/|(Test|Tests|Spec|IT)\\.\\w+$|[._-](test|spec)\\.\\w+$|(^|/)test_[^/]+\\.py$|_test\\.(go|py|exs?)$".toRegex()

  /**
   * Matches anywhere in the path, so a test directory at any depth counts.
   */
  fun isTest(path: String): Boolean = TEST.containsMatchIn(path)
}
