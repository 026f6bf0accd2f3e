/*
 * Deletes a directory tree when passed to Files.walkFileTree. Files are deleted as they are
 * visited, and each directory is deleted after its contents. A reparse-point directory is deleted
 * as a link without entering it, so the contents of its target are kept.
 */
package space.pritezo.desktop

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * The object has no state, so one instance can be shared by several walks.
 */
internal object DesktopFixtureRemoval : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(directory: Path, attributes: BasicFileAttributes): FileVisitResult =
        if (isReparsePointDirectory(attributes)) {
            Files.delete(directory)
            FileVisitResult.SKIP_SUBTREE
        } else {
            FileVisitResult.CONTINUE
        }

    override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
        Files.delete(file)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(directory: Path, error: IOException?): FileVisitResult {
        // Errors from listing a directory are rethrown, so a directory that was not emptied is
        // never deleted.
        if (error != null) throw error
        Files.delete(directory)
        return FileVisitResult.CONTINUE
    }
}
