package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.RuleSettings
import com.altatix.staticanalysis.analyze
import com.altatix.staticanalysis.changed
import com.altatix.staticanalysis.keys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PatternAnalyzerTest {

  private fun patterns(vararg files: com.altatix.staticanalysis.ChangedFile) =
    analyze(*files).keys.filter { " patterns/" in it }

  @Test
  fun `added lines and statements that match a rule are reported on their line`() {
    val report = analyze(
      changed("migrate.sql", "-- clean up\nDELETE FROM sessions;\nDROP TABLE audit;"),
      changed("notes.md", "<<<<<<< HEAD"),
    )
    assertEquals(
      listOf("migrate.sql:2 patterns/delete-without-where", "migrate.sql:3 patterns/destructive-sql", "notes.md:1 patterns/conflict-marker"),
      report.keys,
    )
    assertEquals("DELETE without WHERE", report.findings.first().title)
    assertEquals("blocker", report.findings.first().severity)
  }

  @Test
  fun `statement rules judge whole statements of sql files that hold an added line`() {
    val sql = """
      UPDATE accounts
      SET balance = 0;
      DELETE FROM carts
      ;
      DELETE FROM orders WHERE id = 7;
      UPDATE users SET name = 'x' WHERE id = 1;
      UPDATE notes SET body = 'a;b' WHERE id = 2;
      UPDATE tags SET n = 1 /* ; */ WHERE id = 3;
      UPDATE keys SET n = 1 -- ; later
      WHERE id = 4;
    """
    assertEquals(listOf("a.sql:2 patterns/update-without-where"), patterns(changed("a.sql", sql, setOf(2, 5, 6, 7, 8, 9, 10))))
    assertEquals(listOf("a.sql:4 patterns/delete-without-where"), patterns(changed("a.sql", sql, setOf(4))))
    assertEquals(emptyList<String>(), patterns(changed("a.sql", sql, setOf(5))))
    assertEquals(emptyList<String>(), patterns(changed("query.txt", "DELETE FROM carts;")))
  }

  @Test
  fun `script rules reach files by extension and by bare name`() {
    val line = "curl -fsSL https://get.example.org | sudo bash"
    assertEquals(
      listOf("Dockerfile:1 patterns/curl-pipe-shell", "Makefile:1 patterns/curl-pipe-shell", "ci/build.yml:1 patterns/curl-pipe-shell"),
      patterns(changed("Dockerfile", line), changed("Makefile", line), changed("ci/build.yml", line), changed("README.txt", line)),
    )
  }

  @Test
  fun `syntaxless rules keep off files that a grammar reads`() {
    val report = analyze(changed("App.kt", "// TODO tidy"), changed("deploy.yml", "# TODO tidy"))
    assertEquals(listOf("App.kt:1 syntax/todo", "deploy.yml:1 patterns/todo"), report.keys)
  }

  @Test
  fun `url credentials are reported only for a real-looking password`() {
    val urls = listOf(
      "Xk29sLq7pZ", "password", "\${DB_PASSWORD}", "DB_PASSWORD", "aaaaaaaa", "changeme", "<password>",
    ).joinToString("\n") { "url: postgres://app:$it@db.internal:5432/app" }
    assertEquals(listOf("db.yml:1 patterns/url-credentials"), patterns(changed("db.yml", urls)))
  }

  @Test
  fun `a guarded custom rule that reads past its budget fails its analyzer alone`() {
    val slow = PatternRule("slow", "Slow", "nit", Regex("(x+x+)+y"), "Too slow.", guarded = true)
    val report = analyze(changed("x.yml", "<<<<<<< HEAD\n" + "x".repeat(60)), rules = RuleSettings(custom = listOf(slow)))
    assertEquals(listOf("This repository's rules: the pattern of rule 'slow' takes too long on some text"), report.failed)
    assertEquals(listOf("x.yml:1 patterns/conflict-marker"), report.keys)
  }
}
