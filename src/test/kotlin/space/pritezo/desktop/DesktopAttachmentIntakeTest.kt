/*
 * Fills a temporary directory with old and fresh files in both prepared roots and in an unrelated
 * folder, runs DesktopAttachmentIntake's orphan sweep once, and checks which files remain.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class DesktopAttachmentIntakeTest {
    @Test
    fun `recovery sweeps prepared files older than a day that no pending upload uses`() = runBlocking {
        val root = Files.createTempDirectory("vxbe-prepared")
        val intake = DesktopAttachmentIntake(
            preparedVisualRoot = root.resolve("prepared-images"),
            preparedAttachmentRoot = root.resolve("prepared-files"),
        )
        // 86_400_000 ms is 24 hours; each old file is a further 60_000 ms (one minute) older, so
        // it falls past the cutoff.
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        fun prepared(folder: String, name: String, modified: Long) = root.resolve(folder).resolve(name).also {
            Files.createDirectories(it.parent)
            Files.writeString(it, name)
            Files.setLastModifiedTime(it, FileTime.fromMillis(modified))
        }
        val orphanImage = prepared("prepared-images", "orphan.jpg", dayAgo - 60_000)
        val orphanFile = prepared("prepared-files", "orphan.pdf", dayAgo - 60_000)
        val pending = prepared("prepared-files", "pending.pdf", dayAgo - 60_000)
        val fresh = prepared("prepared-images", "fresh.jpg", System.currentTimeMillis())
        val outside = prepared("elsewhere", "old.txt", dayAgo - 60_000)

        // As BindDurableRecovery calls it after replaying pending uploads.
        intake.sweepOrphanedPreparedFiles(
            activePreparedFilePaths = setOf(pending.toString()),
            olderThanEpochMillis = System.currentTimeMillis() - 86_400_000L,
        )

        assertEquals(
            listOf(false, false, true, true, true),
            listOf(orphanImage, orphanFile, pending, fresh, outside).map(Files::exists),
        )
    }
}
