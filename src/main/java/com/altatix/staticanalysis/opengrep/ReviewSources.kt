package com.altatix.staticanalysis.opengrep

import com.altatix.git.GitRepository
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalysisRefusal
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes the review tree to a scratch folder that cross-file rules read as a whole.
 */
object ReviewSources {
  /** Writes the reviewed sources into [target] under their relative paths, so cross-file rules see the whole tree. */
  fun stage(input: AnalysisInput, target: Path, languages: Set<String>, cancelled: () -> Boolean): List<String> {
    // Keyed by path so that revision paths already written from the changed text are not written
    // again.
    val files = input.files.associateBy { it.path }
    var size = 0L
    var written = 0
    var skipped = 0

    fun write(path: String, read: () -> String?) {
      // Stops between files on interruption or cancellation, leaving whatever was already written
      // in place.
      if (Thread.currentThread().isInterrupted || cancelled()) throw InterruptedException()
      if (OpenGrepAnalyzer.language(path) !in languages) return
      val file = target.resolve(path).normalize()
      // Rejects absolute paths and any ".." segment so nothing is written outside target.
      require(file.startsWith(target) && !Path.of(path).isAbsolute && path.split("/").none { it == ".." })
      // A null read counts as skipped and is reported afterwards instead of failing the run.
      val text = read() ?: run { skipped++; return@write }
      val content = text.toByteArray()
      // Limits count the whole staged tree: over 5,000 files or 134,217,728 bytes (128 shl 20)
      // refuses it.
      size += content.size
      written++
      if (written > 5000 || size > (128 shl 20)) throw AnalysisRefusal("the folder is too large to follow (over 5,000 files or 128 MiB). Review a smaller one.")
      Files.createDirectories(file.parent)
      Files.write(file, content)
    }

    // Changed files first, from the text under review.
    files.values.forEach { file -> if (file.lines.isNotEmpty()) write(file.path) { file.lines.joinToString("\n") } }
    val root = input.root
    val revision = input.revision
    // Without a revision and a root, only the changed files are staged.
    if (revision != null && root != null) (GitRepository.find(root, input.repository) ?: throw AnalysisRefusal("the reviewed repository could not be opened.")).use { repository ->
      val resolved = repository.resolve(revision) ?: throw AnalysisRefusal("the reviewed revision could not be read.")
      // Tracked files for the worktree; the revision's own paths otherwise.
      val paths = if (resolved.isWorktree) repository.tracked() else repository.paths(resolved)
      for (path in paths) if (path !in files) write(path) {
        // In the worktree, skip a path that is no longer a regular file inside the tree, such as a symlink.
        val file = root.resolve(path)
        // Comparing real paths drops symlinks and any path that resolves through a linked
        // directory outside the root.
        if (resolved.isWorktree && (!Files.isRegularFile(file) || file.toRealPath() != root.toRealPath().resolve(path))) null else repository.text(resolved, path)
      }
    }
    // Returns notes for the user; empty when every file was staged.
    return if (skipped > 0) listOf("$skipped source files could not be included in cross-file analysis.") else emptyList()
  }
}
