package com.altatix.staticanalysis.syntax

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.syntax.rules.SyntaxRules
import java.util.TreeSet

/**
 * Runs tree-sitter syntax rules on the added lines of changed files.
 */
class SyntaxAnalyzer(
    private val rules: List<SyntaxRule> = SyntaxRules.ALL,
    /** Files with more characters than this are not parsed. */
    private val maxChars: Int = 2_000_000,
) : StaticAnalyzer {
    override val id = "syntax"
    override val name = "Syntax rules"

    /**
     * Union of the grammars any rule targets; a file whose grammar is outside it is never offered
     * to this analyzer.
     */
    private val grammars: Set<String> = rules.flatMap { it.grammars }.toSet()

    /**
     * No file text is read here; only run inspects a header's content before choosing C or C++.
     */
    override fun appliesTo(path: String): Boolean =
        SyntaxGrammars.forPath(path) { "" } in grammars

    override fun analyze(
        input: AnalysisInput,
        cancelled: () -> Boolean,
    ): List<AnalyzerFinding> = run(input, cancelled).findings

    override fun run(
        input: AnalysisInput,
        cancelled: () -> Boolean,
    ): AnalyzerResult {
        // Read once per run, so a grammar downloaded during the run is not picked up until the
        // next call.
        val downloaded = SyntaxGrammars.downloaded()
        val findings = ArrayList<AnalyzerFinding>()
        val notes = ArrayList<String>()
        // Sorted by grammar id so the missing-grammar notes come out in a stable order.
        val missingGrammar = sortedMapOf<String, Int>()

        for (file in input.files) {
            // Checked between files, since a running parse cannot be
            // interrupted. Earlier files' findings are kept, and the note
            // records that the rest of the input was not examined.
            if (cancelled()) {
                notes += "Cancelled before ${file.path}; later files were not checked."
                break
            }
            // A file with no added lines cannot yield findings, since every finding must sit on an
            // added line.
            if (file.added.isEmpty()) continue
            val text = file.lines.joinToString("\n")
            // The joined text is passed so that a `.h` header is judged by its content, not just
            // its extension.
            val grammar = SyntaxGrammars.forPath(file.path) { text } ?: continue
            val applicable = rules.filter { grammar in it.grammars }
            if (applicable.isEmpty()) continue
            // Without a downloaded grammar the syntax rules cannot run; count
            // the skipped files per grammar so the note says what is missing.
            if (grammar !in downloaded) {
                missingGrammar.merge(grammar, 1) { a, b -> a + b }
                continue
            }
            if (text.length > maxChars) {
                // The size is whole KiB by integer division, e.g. 2,500,000 characters prints as
                // 2441 KB.
                notes += "${file.path} is too large to parse (${text.length / 1024} KB); its syntax rules were skipped."
                continue
            }
            val source =
                try {
                    SyntaxParser.parse(file.path, grammar, text)
                } catch (error: Exception) {
                    // The error goes to stderr for diagnosis, while the note gives the user a
                    // short reason; the file adds no findings.
                    System.err.println(
                        "Static analysis: ${file.path} could not be parsed: $error",
                    )
                    notes += "${file.path} could not be parsed, so its syntax rules were skipped."
                    continue
                }
            // A sorted set lets firstAdded find the first added line at or after a node's start
            // with one ceiling lookup.
            val added = TreeSet(file.added)
            findings += check(source, file, added, applicable, cancelled)
            unparsed(source, added)?.let { notes += it }
        }
        for ((grammar, fileCount) in missingGrammar) {
            val label = SyntaxGrammars.LABELS[grammar] ?: grammar
            notes +=
                "The $label grammar is not downloaded, so $fileCount " +
                "${if (fileCount == 1) "file was" else "files were"} " +
                "not checked by syntax rules. Open the folder once while " +
                "online, or run `wtfcode grammars`."
        }
        return AnalyzerResult(findings, notes)
    }

    private fun check(
        source: Source,
        file: ChangedFile,
        added: TreeSet<Int>,
        applicable: List<SyntaxRule>,
        cancelled: () -> Boolean,
    ): List<AnalyzerFinding> {
        // Keyed by rule id and line: each rule reports a line at most once, and putIfAbsent keeps
        // the first match in rule, kind and node order.
        val out = LinkedHashMap<Pair<String, Int>, AnalyzerFinding>()
        for (rule in applicable) {
            if (cancelled()) break
            // Test scope mismatch: a file the rule must never look at, or a
            // rule that only means "in tests" in a file with no test nodes.
            if (rule.tests == false && source.isTestFile) continue
            // Rust files are let through, since a non-test Rust file may still hold test nodes;
            // the per-match inTest check below decides.
            if (rule.tests == true &&
                !source.isTestFile &&
                source.grammar != "rust"
            ) {
                continue
            }
            for (kind in rule.kinds) {
                for (candidate in source.byKind[kind].orEmpty()) {
                    // A candidate spanning no added line is skipped before the rule's find runs.
                    if (firstAdded(added, candidate) == null) continue
                    val match = rule.find(source, candidate) ?: continue
                    // The finding's line is the first added line inside the match, which can
                    // differ from the candidate's.
                    val line = firstAdded(added, match) ?: continue
                    // Matches inside a parse error are dropped; unparsed reports those regions
                    // instead.
                    if (source.inError(match)) continue
                    // A rule with a test scope must match it at the matched
                    // node itself, not just anywhere in the file.
                    if (rule.tests != null && source.inTest(match) != rule.tests) {
                        continue
                    }
                    out.putIfAbsent(
                        rule.id to line,
                        AnalyzerFinding(
                            analyzer = id,
                            rule = rule.id,
                            title = rule.title,
                            file = file.path,
                            line = line,
                            message = rule.message,
                            severity = rule.severity,
                        ),
                    )
                }
            }
        }
        return out.values.toList()
    }

    /** First added line a node covers, or null if the diff did not touch it. */
    private fun firstAdded(
        added: TreeSet<Int>,
        node: Node,
    ): Int? {
        // E.g. added {3, 10}: a node on lines 5-8 gives null (10 > 8); one on lines 5-12 gives 10.
        val line = added.ceiling(node.startLine) ?: return null
        return line.takeIf { it <= node.endLine }
    }

    /** Describes the outermost ERROR subtrees touching added lines as
     * line ranges (at most three), or null when there are none. */
    private fun unparsed(
        source: Source,
        added: TreeSet<Int>,
    ): String? {
        // Only outermost ERROR nodes count, so nested errors do not repeat the same region.
        val touched =
            source.byKind["ERROR"].orEmpty().filter { error ->
                firstAdded(added, error) != null &&
                    error.ancestors().none { it.kind == "ERROR" }
            }
        if (touched.isEmpty()) return null
        val ranges =
            touched
                .take(3)
                .joinToString {
                    if (it.startLine == it.endLine) {
                        "${it.startLine}"
                    } else {
                        "${it.startLine}-${it.endLine}"
                    }
                }
        return "${source.path} has code the ${SyntaxGrammars.LABELS[source.grammar]} " +
            "grammar could not parse (lines $ranges); syntax rules skipped it."
    }
}
