package com.altatix.staticanalysis.example

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.Analyzers
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.StaticAnalysis
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * A caller's part: `Example FOLDER FILE...` reads each file (relative to the folder) as a change
 * that adds all of its lines, analyzes it, and prints the merged report.
 */
fun main(args: Array<String>) = runBlocking {
  require(args.size >= 2) { "usage: FOLDER FILE..." }
  val root = Path.of(args[0]).toAbsolutePath().normalize()
  val files = args.drop(1).map { path ->
    val lines = Files.readAllLines(root.resolve(path))
    ChangedFile(path, lines, (1..lines.size).toSet())
  }
  // In a Git work tree, the empty revision stages the rest of the working tree beside the files.
  val revision = if (Files.exists(root.resolve(".git"))) "" else null
  val report = StaticAnalysis(Analyzers.builtIn()).run(AnalysisInput(files, root, revision = revision))
  for (finding in report.findings) {
    println("${finding.file}:${finding.line} ${finding.severity} ${finding.analyzer}/${finding.rule} ${finding.title}: ${finding.message}")
  }
  println("ran: ${report.ran.joinToString()}")
  println("failed: ${report.failed.joinToString()}")
  report.notes.forEach { println("note: $it") }
  println("muted: ${report.muted}")
}
