package com.altatix.staticanalysis

/** What one analyzer returned, plus notes about the work it did or could not do. */
data class AnalyzerResult(val findings: List<AnalyzerFinding>, val notes: List<String> = emptyList())
