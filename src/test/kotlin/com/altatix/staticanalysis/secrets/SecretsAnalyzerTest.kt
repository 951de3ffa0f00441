package com.altatix.staticanalysis.secrets

import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.analyze
import com.altatix.staticanalysis.changed
import com.altatix.staticanalysis.keys
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SecretsAnalyzerTest {

  @TempDir
  lateinit var root: Path

  private val github = "ghp_abcdefghijklmnopqrstuvwxyz0123456789"

  private fun secrets(vararg files: ChangedFile, root: Path? = null) =
    analyze(*files, root = root, analyzers = listOf(SecretsAnalyzer()))

  @Test
  fun `a provider token on an added line is a blocker under its rule`() {
    val text = "name = 'app'\ntoken = '$github'"
    val report = analyze(changed("config.yml", text))
    val finding = report.findings.single { it.analyzer == "secrets" && it.rule == "github-pat" }
    assertEquals(2, finding.line)
    assertEquals("blocker", finding.severity)
    assertEquals("GitHub PAT", finding.title)
    assertTrue(finding.message.startsWith("A GitHub personal access token. Remove it"))
    assertEquals(emptyList<String>(), analyze(changed("config.yml", text, setOf(1))).keys)
  }

  @Test
  fun `a generic finding is withheld in a test file while a provider finding is not`() {
    val text = "api_key = 'Zx9Qw2Lm8Rt5Vb3Nc7Kp'\nGH = '$github'"
    assertEquals(
      listOf("app.py:1 secrets/generic-api-key", "app.py:2 secrets/github-pat", "tests/test_app.py:2 secrets/github-pat"),
      secrets(changed("app.py", text), changed("tests/test_app.py", text)).keys,
    )
  }

  @Test
  fun `the project's gitleaks files are honoured`() {
    val file = changed("app.py", "GH = '$github'\nref = 'itk_a8f3k2m9x7q1'")
    Files.writeString(root.resolve(".gitleaksignore"), "# reviewed\n\n0123abc:app.py:github-pat:1\n")
    assertEquals(emptyList<String>(), secrets(file, root = root).keys)

    Files.delete(root.resolve(".gitleaksignore"))
    val own = "[[rules]]\nid = \"internal-token\"\ndescription = \"An internal token.\"\nregex = '''itk_[a-z0-9]{12}'''\n"
    Files.writeString(root.resolve(".gitleaks.toml"), own)
    assertEquals(listOf("app.py:2 secrets/internal-token"), secrets(file, root = root).keys)
    Files.writeString(root.resolve(".gitleaks.toml"), "[extend]\nuseDefault = true\n\n$own")
    assertEquals(listOf("app.py:1 secrets/github-pat", "app.py:2 secrets/internal-token"), secrets(file, root = root).keys)
  }

  @Test
  fun `a config that cannot be used falls back to the built-in rules with its reason`() {
    val file = changed("app.py", "GH = '$github'")
    mapOf(
      "rules = [" to "is not TOML",
      "[[rules]]\ndescription = \"no id\"" to "has a rule without an id",
      "[[rules]]\nid = \"bad\"\nregex = '''(unclosed'''" to "the regex of rule bad does not compile",
      "[extend]\npath = \"../elsewhere.toml\"" to "which is outside the repository",
    ).forEach { (config, reason) ->
      Files.writeString(root.resolve(".gitleaks.toml"), config)
      val report = secrets(file, root = root)
      assertEquals(listOf("app.py:1 secrets/github-pat"), report.keys)
      assertTrue(report.notes.single().let { it.startsWith("Secrets: .gitleaks.toml could not be used (") && reason in it }, report.notes.toString())
    }
  }

  @Test
  fun `a path rule anchors on line 1 only when the whole file was added`() {
    val store = changed("certs/server.p12", "MIIK\nAQID", setOf(1, 2))
    assertEquals(listOf("certs/server.p12:1 secrets/pkcs12-file"), secrets(store).keys)
    assertEquals(emptyList<String>(), secrets(changed("certs/server.p12", "MIIK\nAQID", setOf(2))).keys)
  }

  @Test
  fun `entropy and keywords keep weak values and texts without the keyword from matching`() {
    Files.writeString(
      root.resolve(".gitleaks.toml"),
      "[[rules]]\nid = \"pin\"\nregex = '''pin=(\\w+)'''\nentropy = 3.0\n\n" +
        "[[rules]]\nid = \"vault\"\nregex = '''\\b[0-9a-f]{16}\\b'''\nkeywords = [\"vault\"]\n",
    )
    assertEquals(
      listOf("a.env:2 secrets/pin", "b.env:1 secrets/vault"),
      secrets(
        changed("a.env", "pin=aaaabbbbaaaa\npin=Xk29sLq7pZ"),
        changed("b.env", "VAULT=3f9a1c0e5b7d2a4f"),
        changed("c.env", "build=3f9a1c0e5b7d2a4f"),
        root = root,
      ).keys,
    )
  }
}
