/*
 * Turns a prepared visual attachment path into an upload body when the file exists, and deletes
 * that file on request.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

import space.pritezo.app.api.VisualArtifactUploadBody
import space.pritezo.app.data.VisualAttachmentPreparedFileReader

internal class DesktopVisualAttachmentPreparedFileReader : VisualAttachmentPreparedFileReader {
    override fun uploadBody(preparedFilePath: String): VisualArtifactUploadBody {
        // Both methods resolve the path the same way, so a relative path points at the same
        // absolute file for upload and for deletion.
        val path = Path.of(preparedFilePath).toAbsolutePath().normalize()
        // If the path is missing or is not a regular file, such as a directory, check throws
        // IllegalStateException with this message before any body is built.
        check(Files.isRegularFile(path)) {
            "visual_prepared_file_missing"
        }
        return DesktopPreparedVisualUploadBody(path)
    }

    override fun deletePreparedFile(preparedFilePath: String) {
        // A file that is already gone is not an error here, because deleteIfExists returns false
        // instead of throwing.
        Files.deleteIfExists(Path.of(preparedFilePath).toAbsolutePath().normalize())
    }
}
