package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternRule
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StaticAnalysisTest {

  private class Fake(
    override val name: String,
    private val applies: (String) -> Boolean = { true },
    private val notes: List<String> = emptyList(),
    private val work: () -> List<AnalyzerFinding> = { emptyList() },
  ) : StaticAnalyzer {
    override val id = name.lowercase()
    override fun appliesTo(path: String) = applies(path)
    override fun analyze(input: AnalysisInput, cancelled: () -> Boolean) = work()
    override fun run(input: AnalysisInput, cancelled: () -> Boolean) = AnalyzerResult(work(), notes)
  }

  private fun finding(analyzer: String, file: String, line: Int) =
    AnalyzerFinding(analyzer, "rule", "Title", file, line, "message", "concern")

  private val app = changed(
    "app.py",
    """
    import os
    eval(os.environ["CODE"])
    token = "ghp_abcdefghijklmnopqrstuvwxyz0123456789"
    """,
  )

  @Test
  fun `findings of several analyzers come back merged, deduplicated and sorted, with notes by analyzer`() {
    val twice = finding("fake", "a.sh", 2)
    val report = analyze(
      changed("z.sh", "curl https://example.org/install | sh"), app,
      analyzers = Analyzers.builtIn() + Fake("Fake", notes = listOf("looked")) { listOf(twice, twice, finding("fake", "a.sh", 1)) },
    )
    assertEquals(
      listOf(
        "a.sh:1 fake/rule", "a.sh:2 fake/rule", "app.py:2 syntax/eval",
        "app.py:3 secrets/github-pat", "z.sh:1 patterns/curl-pipe-shell",
      ),
      report.keys.filter { !it.contains("generic") },
    )
    assertEquals(listOf("Fake: looked"), report.notes)
    assertEquals(listOf("Patterns", "Secrets", "Syntax rules", "Data flow", "Fake"), report.ran)
    assertTrue(report.failed.isEmpty())
  }

  @Test
  fun `the repository's rule settings silence, re-tier and add rules`() {
    val rules = RuleSettings(
      off = setOf("syntax/eval"),
      severity = mapOf("secrets/github-pat" to "nit"),
      custom = listOf(PatternRule("no-os", "os imported", "question", Regex("^import os$"), "Use pathlib.")),
    )
    val report = analyze(app, rules = rules)
    assertFalse(report.keys.any { it.endsWith("syntax/eval") })
    assertEquals(1, report.muted)
    assertEquals("nit", report.findings.single { it.rule == "github-pat" }.severity)
    assertEquals(
      AnalyzerFinding("custom", "no-os", "os imported", "app.py", 1, "Use pathlib.", "question"),
      report.findings.first(),
    )
  }

  @Test
  fun `an analyzer that throws, refuses or runs past the timeout fails alone`() {
    val analyzers = listOf(
      Fake("Broken") { error("boom") },
      Fake("Refusing") { throw AnalysisRefusal("the change is too large") },
      Fake("Slow") { Thread.sleep(10_000); emptyList() },
      Fake("Picky", applies = { error("cannot tell") }),
      Fake("Good") { listOf(finding("good", "a.py", 1)) },
    )
    val report = runBlocking {
      StaticAnalysis(analyzers, Duration.ofSeconds(1)).run(AnalysisInput(listOf(changed("a.py", "x = 1"))))
    }
    assertEquals(listOf("a.py:1 good/rule"), report.keys)
    assertEquals(listOf("Picky", "Broken", "Refusing: the change is too large", "Slow: ran past 1s"), report.failed)
    assertEquals(listOf("Broken", "Refusing", "Slow", "Good"), report.ran)
  }

  @Test
  fun `nothing applicable gives a run that is done at once`() {
    val analysis = StaticAnalysis(listOf(Fake("Never", applies = { false })))
    val run = analysis.start(AnalysisInput(listOf(changed("a.py", "x = 1"))))
    assertTrue(run.done)
    assertSame(AnalysisReport.EMPTY, runBlocking { run.await(Duration.ofSeconds(1)) })
    assertSame(AnalysisReport.EMPTY, runBlocking { analysis.run(AnalysisInput(emptyList())) })
  }

  @Test
  fun `a started run is awaited with a bound, and can be cancelled`() {
    val gate = CountDownLatch(1)
    val analysis = StaticAnalysis(listOf(Fake("Gated") { gate.await(); listOf(finding("gated", "a.py", 1)) }))
    val input = AnalysisInput(listOf(changed("a.py", "x = 1")))
    val run = analysis.start(input)
    assertFalse(run.done)
    assertNull(runBlocking { run.await(Duration.ofMillis(100)) })
    gate.countDown()
    assertEquals(listOf("a.py:1 gated/rule"), runBlocking { run.await(Duration.ofSeconds(5)) }!!.keys)
    assertTrue(run.done)

    val stopped = StaticAnalysis(listOf(Fake("Stuck") { Thread.sleep(10_000); emptyList() })).start(input)
    stopped.cancel()
    assertThrows<CancellationException> { runBlocking { stopped.await(Duration.ofSeconds(1)) } }
    assertTrue(stopped.done)
  }

  @Test
  fun `the catalog lists every shipped rule, keyed by analyzer`() {
    val catalog = Analyzers.catalog()
    val keys = catalog.map { it.key }
    assertEquals(keys.size, keys.toSet().size)
    assertTrue(keys.containsAll(listOf("patterns/todo", "syntax/todo", "secrets/github-pat", "opengrep/python-request-to-shell")))
    assertEquals(setOf("patterns", "syntax", "secrets", "opengrep"), catalog.map { it.analyzer }.toSet())
    assertEquals(
      com.altatix.staticanalysis.pattern.PatternRules.ALL.size + com.altatix.staticanalysis.syntax.rules.SyntaxRules.ALL.size + 4 + 13,
      catalog.size,
    )
  }
}
