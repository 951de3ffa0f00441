package com.altatix.staticanalysis.opengrep

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.analyze
import com.altatix.staticanalysis.changed
import com.altatix.staticanalysis.keys
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class OpenGrepAnalyzerTest {

  @TempDir
  lateinit var root: Path

  private val view = """
    from flask import request

    def view(cursor):
        q = request.args.get("id")
        sql = "SELECT * FROM t WHERE id = " + q
        cursor.execute(sql)
  """

  /** Commits [files] to a repository at [root], and returns the commit's id. */
  private fun commit(files: Map<String, String>): String = Git.init().setDirectory(root.toFile()).call().use { git ->
    files.forEach { (path, text) ->
      Files.createDirectories(root.resolve(path).parent)
      Files.writeString(root.resolve(path), text)
      git.add().addFilepattern(path).call()
    }
    git.commit().setMessage("files").setAuthor("t", "t@example.org").setCommitter("t", "t@example.org").call().name
  }

  private fun dataFlow(vararg files: ChangedFile, revision: String? = null) =
    analyze(*files, root = root, revision = revision, analyzers = listOf(OpenGrepAnalyzer()))

  @Test
  fun `a flow from request input to a sink is reported on the added line it touches`() {
    val id = commit(mapOf("app.py" to view.trimIndent(), "lib/util.py" to "A = 1\n"))
    val report = analyze(changed("app.py", view, setOf(5, 6)), root = root, revision = id)
    val finding = report.findings.single { it.analyzer == "opengrep" }
    assertEquals(5, finding.line)
    assertEquals("python-request-to-sql", finding.rule)
    assertEquals("Request input in an SQL query", finding.title)
    assertTrue(finding.message.endsWith("Flow: app.py:4 → app.py:5 → app.py:6"), finding.message)
  }

  @Test
  fun `a flow that touches no added line gives nothing`() {
    assertEquals(emptyList<String>(), dataFlow(changed("app.py", view, setOf(1, 2))).keys)
  }

  @Test
  fun `the review tree is staged from the commit or the work tree`() {
    val id = commit(mapOf("app.py" to "x = 1\n", "lib/util.py" to "A = 1\n", "README.md" to "docs\n"))
    Files.writeString(root.resolve("lib/util.py"), "A = 2\n")
    Files.createSymbolicLink(root.resolve("link.py"), root.resolve("lib/util.py"))
    Git.open(root.toFile()).use { it.add().addFilepattern("link.py").call() }
    val files = listOf(changed("app.py", view))

    val fromCommit = Files.createTempDirectory(root, "commit")
    assertEquals(emptyList<String>(), ReviewSources.stage(AnalysisInput(files, root, revision = id), fromCommit, setOf("python")) { false })
    assertEquals("A = 1\n", Files.readString(fromCommit.resolve("lib/util.py")))
    assertEquals(view.trimIndent(), Files.readString(fromCommit.resolve("app.py")))
    assertFalse(Files.exists(fromCommit.resolve("README.md")))

    val fromWorkTree = Files.createTempDirectory(root, "worktree")
    assertEquals(
      listOf("1 source files could not be included in cross-file analysis."),
      ReviewSources.stage(AnalysisInput(files, root, revision = ""), fromWorkTree, setOf("python")) { false },
    )
    assertEquals("A = 2\n", Files.readString(fromWorkTree.resolve("lib/util.py")))
    assertFalse(Files.exists(fromWorkTree.resolve("link.py")))

    assertThrows<IllegalArgumentException> {
      ReviewSources.stage(AnalysisInput(listOf(changed("../evil.py", "x = 1"))), fromWorkTree, setOf("python")) { false }
    }
  }

  @Test
  fun `an unresolvable revision is refused, and a file the scan did not reach is noted`() {
    commit(mapOf("app.py" to "x = 1\n"))
    assertEquals(listOf("Data flow: the reviewed revision could not be read."), dataFlow(changed("app.py", view), revision = "no-such-branch").failed)
    val report = dataFlow(changed("app.py", view), ChangedFile("empty.py", emptyList(), setOf(1)))
    assertEquals(listOf("Data flow: empty.py was not scanned."), report.notes)
    assertEquals(listOf("app.py:4 opengrep/python-request-to-sql"), report.keys)
  }

  @Test
  fun `the binary's error exit is the failure of Data flow`() {
    val binary = Path.of("opengrep/opengrep")
    val aside = Path.of("opengrep/opengrep.aside")
    Files.move(binary, aside)
    try {
      Files.writeString(binary, "#!/bin/sh\necho 'config broken' >&2\nexit 2\n")
      binary.toFile().setExecutable(true)
      val report = dataFlow(changed("app.py", view))
      assertEquals(listOf("Data flow"), report.failed)
    } finally {
      Files.deleteIfExists(binary)
      Files.move(aside, binary)
    }
  }
}
