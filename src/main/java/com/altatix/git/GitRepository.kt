package com.altatix.git

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.errors.RepositoryNotFoundException
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk

/** A Git repository opened on its work tree, read through JGit. */
class GitRepository private constructor(private val root: Path, private val git: Repository) : AutoCloseable {

  /** A revision Git resolved: a commit, or the working tree when [commit] is null. */
  class Resolved internal constructor(val commit: ObjectId?) {
    val isWorktree: Boolean get() = commit == null
  }

  /** The revision's commit, or the working tree for the empty revision `""`; null when Git cannot resolve it. */
  fun resolve(revision: String): Resolved? {
    if (revision.isEmpty()) return Resolved(null)
    return try {
      git.resolve("$revision^{commit}")?.let { Resolved(it) }
    } catch (_: Exception) {
      // A malformed, ambiguous or non-commit revision is one Git cannot resolve.
      null
    }
  }

  /** The paths in the index. */
  fun tracked(): List<String> {
    val index = git.readDirCache()
    return (0 until index.entryCount).map { index.getEntry(it).pathString }
  }

  /** The paths of the regular files in the commit's tree. */
  fun paths(resolved: Resolved): List<String> {
    val commit = resolved.commit ?: return tracked()
    return RevWalk(git).use { walk ->
      TreeWalk(git).use { tree ->
        tree.addTree(walk.parseCommit(commit).tree)
        tree.isRecursive = true
        buildList { while (tree.next()) if (tree.getRawMode(0) and FileMode.TYPE_MASK == FileMode.TYPE_FILE) add(tree.pathString) }
      }
    }
  }

  /** The file's text at the commit, or read from the work tree; null when it is not there. */
  fun text(resolved: Resolved, path: String): String? {
    val commit = resolved.commit
      ?: return try { String(Files.readAllBytes(root.resolve(path)), Charsets.UTF_8) } catch (_: IOException) { null }
    return RevWalk(git).use { walk ->
      TreeWalk.forPath(git, path, walk.parseCommit(commit).tree)?.use { String(git.open(it.getObjectId(0)).bytes, Charsets.UTF_8) }
    }
  }

  override fun close() = git.close()

  companion object {
    /**
     * Opens the Git repository whose work tree is [root], or null where there is none. [repository]
     * names the change's repository; the work tree alone locates it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun find(root: Path, repository: String): GitRepository? {
      if (!Files.exists(root.resolve(".git"))) return null
      return try {
        GitRepository(root, FileRepositoryBuilder().setWorkTree(root.toFile()).setMustExist(true).build())
      } catch (_: RepositoryNotFoundException) {
        null
      }
    }
  }
}
