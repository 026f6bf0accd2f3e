/*
 * Saves a streamed export archive to a chosen desktop path. save streams the source on the IO
 * dispatcher into a temporary file beside the target and checks it with
 * verifyCompleteAccountDataExport. Only after that check passes is the file handed to
 * desktopReplaceFile.
 */
package space.pritezo.desktop

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.pritezo.app.data.AccountDataExportArchiveSource
import space.pritezo.app.data.AccountDataExportDestination
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.outputStream

internal class DesktopAccountDataExportDestination(
    private val target: Path,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AccountDataExportDestination {
    override val displayName: String = target.fileName.toString()

    override suspend fun save(source: AccountDataExportArchiveSource) {
        withContext(ioDispatcher) {
            // A target with no parent directory, such as a bare relative name, is rejected before
            // anything is written.
            val parent = checkNotNull(target.parent) { "account_data_export_destination_invalid" }
            // Write beside the target first, verify the archive, then move it into place.
            val partial = Files.createTempFile(parent, ".vxbe-data-export-", ".partial")
            try {
                partial.outputStream().buffered().use { output ->
                    source.streamTo { buffer, bytesRead -> output.write(buffer, 0, bytesRead) }
                }
                verifyCompleteAccountDataExport(partial)
                desktopReplaceFile(partial, target)
            } finally {
                // Runs on success and failure alike; a file that no longer exists is not an error
                // here.
                Files.deleteIfExists(partial)
            }
        }
    }
}
