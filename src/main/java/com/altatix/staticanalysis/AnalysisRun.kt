package com.altatix.staticanalysis

import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A handle on an analysis that may still be computing.
 *
 * Waiting on it is always bounded by the caller: a caller with a deadline can move on from an
 * analysis that has not finished, while the run itself keeps going.
 */
class AnalysisRun(private val report: Deferred<AnalysisReport>) {

  /** Whether the report has been produced — [await] will not wait once this is true. */
  val done: Boolean get() = report.isCompleted

  /**
   * The report, or null if it has not been produced within [timeout]. Expiry only ends the wait;
   * the computation is not cancelled.
   */
  suspend fun await(timeout: Duration): AnalysisReport? = withTimeoutOrNull(timeout.toMillis()) {
    // Cancelling the wait cancels only this timeout block, so the shared report keeps computing
    // and a later await can still collect it.
    report.await()
  }

  /** Stops the computation. */
  fun cancel() = report.cancel()

  /**
   * Runs built by of are already complete, so done is true at once and await returns without
   * waiting.
   */
  companion object {
    /** An already-finished run carrying [report]. */
    fun of(report: AnalysisReport): AnalysisRun = AnalysisRun(CompletableDeferred(report))
  }
}
