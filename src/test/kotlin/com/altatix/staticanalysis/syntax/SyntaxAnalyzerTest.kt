/*
 * Tests the syntax analyzer end to end: each case builds changed files with `changed`, runs them
 * through `analyze`, and checks the finding keys (`file:line rule`), the analyzers that ran, or
 * the notes. The private `syntax` helper runs only one `SyntaxAnalyzer` and strips the `syntax/`
 * prefix, so expected lists stay short. Most cases sort both lists, so the order of findings
 * across files is not tested. One case calls `SyntaxParser.parse` and `Code.call` directly to
 * check how call names are read.
 */
package com.altatix.staticanalysis.syntax

import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.analyze
import com.altatix.staticanalysis.changed
import com.altatix.staticanalysis.keys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SyntaxAnalyzerTest {

  /** Each file's syntax findings, as `file:line rule`. */
  private fun syntax(vararg files: ChangedFile, analyzer: SyntaxAnalyzer = SyntaxAnalyzer()) =
    analyze(*files, analyzers = listOf(analyzer)).keys.map { it.replace(" syntax/", " ") }

  @Test
  fun `a change gets the findings of the rules for its grammar on added lines only`() {
    val report = analyze(changed("app.py", "import os\neval(os.environ['A'])\neval(os.environ['B'])", setOf(1, 2)))
    assertEquals(listOf("app.py:2 syntax/eval"), report.keys)
    // With the default analyzers, the syntax analyzer is the third entry in `ran`.
    assertEquals("Syntax rules", report.ran[2])
  }

  @Test
  fun `security hotspots across grammars`() {
    // Several files pair a flagged line with a similar one that is not flagged: a constant
    // `os.system('ls')`, a `%s` or `?` parameterised query, and `yaml.load` with `SafeLoader`.
    // Line numbers count from 1 within each file, so `b.go:3` is the `exec.Command` line.
    assertEquals(
      listOf(
        "a.js:1 eval", "a.php:1 eval", "a.rb:1 eval",
        "b.py:1 command-injection", "b.go:3 command-injection", "B.java:2 command-injection",
        "c.py:1 sql-injection", "C.java:2 sql-injection",
        "d.py:1 unsafe-deserialization", "d.rb:1 unsafe-deserialization", "D.java:1 unsafe-deserialization",
        "e.py:1 tls-verification-disabled", "e.go:1 tls-verification-disabled", "e.js:1 tls-verification-disabled",
      ).sorted(),
      syntax(
        changed("a.js", "eval(req.body.code)"),
        changed("a.php", "<?php eval(\$code);"),
        changed("a.rb", "eval(params[:code])"),
        changed("b.py", "os.system('ls ' + folder)\nos.system('ls')"),
        changed("b.go", "package main\nfunc f(d string) {\n\texec.Command(\"sh\", \"-c\", \"ls \"+d)\n}"),
        changed("B.java", "class B { void f(String d) throws Exception {\n Runtime.getRuntime().exec(\"ls \" + d);\n} }"),
        changed("c.py", "cursor.execute(f'SELECT * FROM t WHERE id = {x}')\ncursor.execute('SELECT * FROM t WHERE id = %s', (x,))"),
        changed(
          "C.java",
          "class C { void f(java.sql.Statement s, String id) throws Exception {\n s.executeQuery(\"SELECT * FROM t WHERE id = \" + id);\n" +
            " s.executeQuery(\"SELECT * FROM t WHERE id = ?\");\n} }",
        ),
        changed("d.py", "pickle.loads(data)\nyaml.load(data, Loader=yaml.SafeLoader)"),
        changed("d.rb", "Marshal.load(data)"),
        changed("D.java", "class D { Object f(java.io.InputStream in) throws Exception { return new ObjectInputStream(in).readObject(); } }"),
        changed("e.py", "requests.get(url, verify=False)"),
        changed("e.go", "var c = tls.Config{InsecureSkipVerify: true}"),
        changed("e.js", "https.request({ host, rejectUnauthorized: false })"),
      ).sorted(),
    )
  }

  @Test
  fun `test scope decides where test rules and application rules apply`() {
    // The same text goes to `app.test.js` and `app.js`, and only the test-named file gets
    // `focused-test`.
    val only = "it.only('works', () => {})"
    val rust = "#[cfg(test)]\nmod tests {\n    #[test]\n    #[ignore]\n    fn slow() {}\n}\n#[ignore]\nfn app() {}"
    // The print is reported in `src/A.java` but not in `src/test/ATest.java`, which is under a
    // test path.
    val print = "class A { void f() { System.out.println(1); } }"
    assertEquals(
      listOf("app.test.js:1 focused-test", "src/A.java:1 stdout-print", "src/lib.rs:4 disabled-test"),
      syntax(
        changed("app.test.js", only), changed("app.js", only), changed("src/lib.rs", rust),
        changed("src/A.java", print), changed("src/test/ATest.java", print),
      ).sorted(),
    )
  }

  @Test
  fun `calls are read in the shape of each grammar family`() {
    // Each grammar has its own call shape: Swift labelled arguments, Ruby `#{}` interpolation, a
    // Java call on a receiver, and a PHP `->` chain joined with `.`.
    assertEquals(
      listOf("A.java:1 sql-injection", "ATests.swift:1 sleep-in-test", "a.kt:1 command-injection", "a.php:1 sql-injection", "a.rb:1 command-injection"),
      syntax(
        changed("a.kt", "fun f(d: String) = Runtime.getRuntime().exec(\"ls \" + d)"),
        changed("ATests.swift", "func testA() { Thread.sleep(forTimeInterval: 1) }"),
        changed("a.rb", "system(\"ls #{dir}\")"),
        changed("A.java", "class A { void f() { jdbc.query(\"SELECT * FROM t WHERE id = \" + id); } }"),
        changed("a.php", "<?php \$this->db->query(\"SELECT * FROM t WHERE id = \" . \$id);"),
      ).sorted(),
    )
    val java = SyntaxParser.parse("A.java", "java", "class A { Object f() { return List.of(new ArrayList<>(), new java.util.HashMap<String, Integer>()); } }")
    // Constructor calls give the simple type name, even for the qualified, generic
    // `java.util.HashMap<String, Integer>`, and names come in source order.
    assertEquals(listOf("of", "ArrayList", "HashMap"), java.root.walk().mapNotNull { Code.call(java, it)?.name }.toList())
  }

  @Test
  fun `a bare except and a variable wide format are reported, a named except and a format argument are not`() {
    assertEquals(
      listOf("a.py:3 python-bare-except", "w.c:2 c-format-string"),
      syntax(
        changed("a.py", "try:\n    run()\nexcept:\n    log()\ntry:\n    run()\nexcept ValueError:\n    log()"),
        changed("w.c", "void f(const wchar_t *fmt, int n) {\n    wprintf(fmt);\n    wprintf(L\"%d\", n);\n}"),
      ).sorted(),
    )
  }

  @Test
  fun `notes for a header read as C++, unparsable code and a file too large`() {
    val header = changed("shell.h", "namespace run {\nclass Shell { public: void go(const char *c) { system(c); } };\n}")
    // `if x` lacks its colon, so the whole file is skipped and its `eval(y)` gives no finding.
    val broken = changed("broken.py", "if x\n    eval(y)\nz = 1")
    // Twenty copies of the six-character `x = 1\n` make 120 characters, which is over `maxChars =
    // 100`. The note shows this as 0 KB, since it is under one kilobyte.
    val report = analyze(header, broken, changed("big.py", "x = 1\n".repeat(20)), analyzers = listOf(SyntaxAnalyzer(maxChars = 100)))
    assertEquals(listOf("shell.h:2 syntax/command-injection"), report.keys)
    assertEquals(
      listOf(
        "Syntax rules: broken.py has code the Python grammar could not parse (lines 1-3); syntax rules skipped it.",
        "Syntax rules: big.py is too large to parse (0 KB); its syntax rules were skipped.",
      ),
      report.notes,
    )
  }
}
