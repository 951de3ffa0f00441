package com.altatix.staticanalysis

import com.altatix.staticanalysis.pattern.PatternAnalyzer
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the applicable analyzers over the change, concurrently and **without ever throwing**. An
 * analyzer that couldn't finish is reported as a failure rather than sinking the review; an
 * [AnalysisRefusal] is reported with its own message instead of being logged as an error.
 *
 * Each analyzer carries the dispatcher its work belongs on, and is run there via
 * [kotlinx.coroutines.runInterruptible].
 */
class StaticAnalysis(
    val analyzers: List<StaticAnalyzer>,
    private val timeout: Duration = Duration.ofSeconds(30),
) {
    // The facade owns its own scope; a supervisor keeps one analysis' failure from cancelling others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** One analyzer's outcome: its result if it completed, or the refusal/failure text otherwise. */
    private class Ran(
        val analyzer: StaticAnalyzer,
        val result: AnalyzerResult?,
        val failure: String?,
    )

    /**
     * Selects the applicable analyzers synchronously and, only if there are any, launches the
     * analysis and hands back a handle. With nothing applicable the run is already complete.
     */
    fun start(input: AnalysisInput): AnalysisRun {
        // A repository's own rules join the analyzer set as one more analyzer under `custom`.
        val broken = mutableListOf<String>()
        val analyzers =
            if (input.rules.custom.isEmpty()) {
                this.analyzers
            } else {
                // The custom analyzer goes last, so among exact duplicates a built-in analyzer's
                // finding is the one kept.
                this.analyzers + PatternAnalyzer(input.rules.custom, CUSTOM, "This repository's rules")
            }

        // Only analyzers that apply to at least one changed file run. A throwing `appliesTo` counts
        // as that analyzer's failure and deselects it.
        val applicable =
            analyzers.filter { analyzer ->
                try {
                    // An analyzer is selected as soon as one path matches; with no changed files
                    // nothing applies.
                    input.files.any { file -> analyzer.appliesTo(file.path) }
                } catch (
                    @Suppress("TooGenericExceptionCaught") t: Throwable // tolerance boundary
                ) {
                    // The analyzer is dropped here, so its failure appears once, from selection,
                    // and it never runs.
                    broken += failure(analyzer, t)
                    false
                }
            }
        if (applicable.isEmpty()) {
            // Selection failures still surface even though nothing runs.
            return AnalysisRun.of(if (broken.isEmpty()) AnalysisReport.EMPTY else AnalysisReport(failed = broken))
        }

        val started = System.nanoTime()
        val run =
            scope.async {
                // Each analyzer gets its own child so they run side by side; run never throws
                // except on cancellation, so awaitAll does not fail on one analyzer's error.
                val ran = applicable.map { analyzer -> async { run(analyzer, input) } }.awaitAll()
                val failed = broken + ran.mapNotNull { it.failure }
                // Analyzers may report overlapping findings: collapse exact duplicates, first wins.
                val found =
                    ran.flatMap { it.result?.findings.orEmpty() }
                        .distinctBy { listOf(it.analyzer, it.rule, it.file, it.side, it.line) }

                // The repository's rules apply over every analyzer's findings: `off` silences a
                // rule, a severity override re-tiers it.
                val kept = found.filter { "${it.analyzer}/${it.rule}" !in input.rules.off }.map { finding ->
                    val severity = input.rules.severity["${finding.analyzer}/${finding.rule}"]
                    // A finding whose rule has no override keeps the severity its analyzer gave
                    // it.
                    if (severity != null) finding.copy(severity = severity) else finding
                }

                // A stable order (file, line) so the output is deterministic across runs.
                val sorted = kept.sortedWith(compareBy({ it.file }, { it.line }))
                // Each note is prefixed with the name of the analyzer that produced it.
                val notes = ran.flatMap { ran -> (ran.result?.notes ?: emptyList()).map { "${ran.analyzer.name}: $it" } }
                AnalysisReport(
                    findings = sorted,
                    // Lists only the analyzers that ran, not ones deselected or broken during
                    // selection.
                    ran = applicable.map { it.name },
                    failed = failed,
                    // Measured from before launch to the merge, so it covers the slowest analyzer,
                    // not their sum; nanoTime is monotonic, unlike wall-clock time.
                    millis = (System.nanoTime() - started) / 1_000_000,
                    notes = notes,
                    // Counted against the deduplicated list, so a duplicate dropped earlier is not
                    // counted as muted; e.g. 10 distinct findings with 3 turned off gives 3.
                    muted = found.size - kept.size,
                )
            }
        return AnalysisRun(run)
    }

    /**
     * Runs ONE analyzer on its own dispatcher within [timeout]. A timeout or an exception becomes a
     * failure entry; cancellation propagates.
     */
    private suspend fun run(
        analyzer: StaticAnalyzer,
        input: AnalysisInput,
    ): Ran =
        try {
            val result =
                withTimeoutOrNull(timeout.toMillis()) {
                    // The job is captured outside runInterruptible so the analyzer's cancel check
                    // sees the timeout's cancellation of this coroutine, not the blocking thread's
                    // state.
                    val job = currentCoroutineContext().job
                    runInterruptible(analyzer.dispatcher) { analyzer.run(input) { job.isCancelled } }
                }
            // Null only comes from the timeout, since analyzer.run returns a non-null result.
            if (result == null) {
                Ran(analyzer, null, "${analyzer.name}: ran past ${timeout.seconds}s")
            } else {
                Ran(analyzer, result, null)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so a cancelled run unwinds instead of being
            // recorded as this analyzer's failure; withTimeoutOrNull's own timeout never reaches
            // here, it returns null.
            throw e
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Exception // tolerance boundary
        ) {
            Ran(analyzer, null, failure(analyzer, e))
        }

    private fun failure(analyzer: StaticAnalyzer, e: Throwable): String =
        when (e) {
            is AnalysisRefusal -> "${analyzer.name}: ${e.message}"
            else -> {
                System.err.println("Static analysis: ${analyzer.name} failed: $e")
                // A plain failure is reported by name alone; its detail goes to stderr, while a
                // refusal keeps its message in the report.
                analyzer.name
            }
        }

    /**
     * Run the applicable analyzers and return the merged [AnalysisReport]: [start], then await it
     * for `timeout.plusSeconds(1)`. A run that doesn't finish in time yields a report with a
     * single failure.
     */
    suspend fun run(input: AnalysisInput): AnalysisReport =
        start(input).await(timeout.plusSeconds(1))
            ?: AnalysisReport(failed = listOf("analysis ran past ${timeout.seconds}s"))

    companion object {
        /** The analyzer name under which a repository's own patterns run. */
        const val CUSTOM = "custom"
    }
}
