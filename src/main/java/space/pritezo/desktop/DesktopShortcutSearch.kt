/*
 * Collects .lnk files during a walkFileTree over one root, checking the shared deadline at every
 * directory and file. When time runs out, it sets budgetExhausted and terminates the walk. The
 * caller reads budgetExhausted before trusting shortcuts.
 */
package space.pritezo.desktop

import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

internal class DesktopShortcutSearch(
  private val root: Path,
  private val deadline: DesktopShortcutSearchDeadline,
) : SimpleFileVisitor<Path>() {
  val shortcuts = mutableListOf<Path>()

  var budgetExhausted = false
    private set

  override fun preVisitDirectory(
    directory: Path,
    attributes: BasicFileAttributes,
  ): FileVisitResult =
    when {
      deadline.exhausted() -> stopForBudget()
      // The root is always entered, even if it is itself a junction. Deeper reparse directories
      // are skipped so the walk cannot leave the tree or loop.
      directory != root && isReparsePointDirectory(attributes) -> FileVisitResult.SKIP_SUBTREE
      else -> FileVisitResult.CONTINUE
    }

  override fun visitFile(
    file: Path,
    attributes: BasicFileAttributes,
  ): FileVisitResult {
    if (deadline.exhausted()) return stopForBudget()
    // At the depth limit, walkFileTree passes directories to visitFile, so isRegularFile keeps a
    // folder named x.lnk out.
    if (file.extension.equals("lnk", ignoreCase = true) && file.isRegularFile()) {
      shortcuts.add(file)
    }
    return FileVisitResult.CONTINUE
  }

  private fun stopForBudget(): FileVisitResult {
    budgetExhausted = true
    return FileVisitResult.TERMINATE
  }
}
