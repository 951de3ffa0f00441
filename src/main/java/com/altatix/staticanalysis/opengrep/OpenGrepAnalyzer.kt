/*
 * Runs an external opengrep binary over the changed JavaScript, TypeScript and Python files of a
 * review and turns its JSON report into findings placed on added lines. run filters the files,
 * stages sources into a temporary project through ReviewSources.stage, writes the bundled rules as
 * config, runs the scanner with output sent to a report file, then reads its errors, scanned paths
 * and results. Each result's trace becomes a "Flow" text, and the finding lands on the first trace
 * location that overlaps an added line of a changed file. The companion holds the rule bytes,
 * catalog, JSON mapper, a two-wide dispatcher and the lazily found binary.
 */
package com.altatix.staticanalysis.opengrep

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalysisRefusal
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.RuleInfo
import com.altatix.staticanalysis.StaticAnalyzer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

internal class OpenGrepAnalyzer : StaticAnalyzer {

    override val id = "opengrep"
    override val name = "Data flow"

    override val dispatcher: CoroutineDispatcher get() = workers

    /**
     * False for every path when no binary was found, so the analyzer then applies to nothing.
     */
    override fun appliesTo(path: String): Boolean = executable != null && language(path) != null

    /**
     * Drops the messages of the result and keeps only the findings.
     */
    override fun analyze(input: AnalysisInput, cancelled: () -> Boolean): List<AnalyzerFinding> =
        run(input, cancelled).findings

    override fun run(input: AnalysisInput, cancelled: () -> Boolean): AnalyzerResult {
        // Files without added lines are dropped, and keying by path lets report paths be looked up
        // after normalize.
        val files: Map<String, ChangedFile> = input.files
            .filter { appliesTo(it.path) && it.added.isNotEmpty() }
            .associateBy { it.path }
        // A local copy is needed because a delegated property cannot be smart cast to non-null.
        val executable = executable
        if (files.isEmpty() || executable == null) {
            return AnalyzerResult(emptyList())
        }
        // Removed in the finally at the end, whether the scan succeeds, fails or is refused.
        val work = Files.createTempDirectory("wtfcode-opengrep-")
        try {
            val project = Files.createDirectory(work.resolve("source"))
            // Stage the changed sources for the languages involved.
            val notes = ReviewSources.stage(
                input, project, files.keys.mapNotNull(::language).toSet(), cancelled,
            )
            // The same bytes the catalog is parsed from, so check ids in the report can be matched
            // against it.
            val config = Files.write(work.resolve("rules.yaml"), rules)
            val report = work.resolve("report.json")
            // The working directory is the project, so "." scans the staged sources and report
            // paths come out relative to it.
            val command = listOf(
                executable.toString(), "scan", "--config", config.toString(),
                "--enable-interfile", "--project-root", project.toString(),
                "--dataflow-traces", "--interfile-dedup-by=source-sink",
                "--no-rewrite-rule-ids", "--no-git-ignore",
                "-j", "1", "--max-memory=512", "--interfile-timeout=15",
                "--quiet", "--json", ".",
            )
            // Stdout goes straight to the report file and stderr to a file read only on a nonzero
            // exit.
            val process = ProcessBuilder(command)
                .directory(project.toFile())
                .redirectOutput(report.toFile())
                .redirectError(work.resolve("errors").toFile())
                .start()
            try {
                val exit = process.waitFor()
                if (exit != 0) {
                    val text = runCatching { Files.readString(work.resolve("errors")).trim() }
                        .getOrDefault("")
                    throw IllegalStateException("exit $exit: $text")
                }
            } finally {
                // Descendants are listed and killed while the parent handle is still available,
                // and this runs even when a nonzero exit throws.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
            // 32L * 1024 * 1024 is 33,554,432 bytes; a larger report is refused before it is
            // parsed.
            if (Files.size(report) > 32L * 1024 * 1024) {
                throw AnalysisRefusal("the change is too large to follow. Review a smaller one.")
            }
            val result = mapper.readTree(report.toFile())
            val messages = notes.toMutableList()
            // A missing "errors" node yields an empty list, so no message is added.
            val errors = result.path("errors").toList().map { it.path("message").asString("") }
            if (errors.isNotEmpty()) {
                System.err.println("Static analysis: data flow scan errors: ${errors.joinToString(" | ")}")
                messages.add("some code could not be followed, so findings there may be missing.")
            }
            // Normalized so "./a.py" and "a.py" compare equal; each changed file missing from this
            // set gets a note.
            val scanned = result.path("paths").path("scanned")
                .toList().map { normalize(it.asString()) }
                .toSet()
            (files.keys - scanned).forEach { messages.add("$it was not scanned.") }
            val findings = result.path("results").mapNotNull { item ->
                val rule = catalog.firstOrNull { it.id == item.path("check_id").asString() }
                    ?: return@mapNotNull null
                val locations = buildList<JsonNode> {
                    // Collect trace locations depth-first, in document order.
                    fun visit(node: JsonNode) {
                        if (node.has("location")) add(node.path("location"))
                        node.path("children").forEach { visit(it) }
                    }
                    item.path("extra").path("dataflow_trace").forEach { visit(it) }
                    // The result itself is added last, after its trace locations, so it serves as
                    // the final stop of the flow.
                    add(item)
                }
                // For a source at a.py:3 and a sink at b.py:10 the flow reads "a.py:3 → b.py:10";
                // repeated places appear once.
                val places = locations
                    .map { normalize(it.path("path").asString()) to it.path("start").path("line").asInt() }
                    .distinct()
                val flow = places.joinToString(" → ") { (file, line) -> "$file:$line" }
                locations.firstNotNullOfOrNull { location ->
                    val file = normalize(location.path("path").asString())
                    val changed = files[file] ?: return@firstNotNullOfOrNull null
                    val anchor = changed.added.asSequence()
                        .filter {
                            it <= location.path("end").path("line").asInt() &&
                                location.path("start").path("line").asInt() <= it
                        }
                        .minOrNull()
                        ?: return@firstNotNullOfOrNull null
                    AnalyzerFinding(
                        id, rule.id, rule.title, file, anchor,
                        "${rule.message}\n\nFlow: $flow", rule.severity,
                    )
                }
            }
            return AnalyzerResult(findings, messages)
        } finally {
            work.toFile().deleteRecursively()
        }
    }

    companion object {

        /**
         * At most two scans run at once on the IO pool.
         */
        private val workers = Dispatchers.IO.limitedParallelism(2)
        private val mapper = JsonMapper.builder().build()
        private val rules = requireNotNull(OpenGrepAnalyzer::class.java.getResourceAsStream("/opengrep/review.json"))
            .use { it.readBytes() }

        val catalog = mapper.readTree(rules).path("rules").toList().map {
            // Every catalog rule gets the severity "concern" and the analyzer id "opengrep".
            RuleInfo(
                "opengrep",
                it.path("id").asString(),
                it.path("metadata").path("title").asString(),
                "concern",
                it.path("message").asString(),
            )
        }

        /**
         * Located once on first use; null when neither candidate is an executable file.
         */
        private val executable: Path? by lazy { binary() }

        /**
         * Lowercased text after the last dot; a path without a dot gives "" and so null.
         * TypeScript maps to "javascript".
         */
        internal fun language(path: String): String? = when (
            path.substringAfterLast('.', "").lowercase()
        ) {
            "js", "jsx", "mjs", "cjs", "ts", "tsx", "mts", "cts" -> "javascript"
            "py" -> "python"
            else -> null
        }

        private fun normalize(path: String): String = path.replace('\\', '/').removePrefix("./")

        // Look next to the installed libraries, then in the module's build output.
        private fun binary(): Path? {
            val name = if (System.getProperty("os.name").startsWith("Windows")) "opengrep.exe" else "opengrep"
            val code = Path.of(
                OpenGrepAnalyzer::class.java.protectionDomain.codeSource.location.toURI(),
            )
            // The first candidate is an opengrep folder next to the folder holding the code
            // location; the second exists only when an ancestor named "build" sits directly in
            // module-staticanalysis.
            val candidates = listOfNotNull(
                code.parent.parent.resolve("opengrep").resolve(name),
                generateSequence(code) { it.parent }
                    .firstOrNull {
                        it.fileName?.toString() == "build" &&
                            it.parent.fileName.toString() == "module-staticanalysis"
                    }
                    ?.resolve("opengrep/bin/$name"),
            )
            return candidates.firstOrNull {
                Files.isRegularFile(it) && Files.isExecutable(it)
            }
        }
    }
}
