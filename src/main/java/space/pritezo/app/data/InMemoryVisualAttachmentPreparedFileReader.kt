/*
 * Serves upload bodies from a fixed map of file paths to bytes.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ByteArrayVisualArtifactUploadBody
import space.pritezo.app.api.VisualArtifactUploadBody

/**
 * With the default empty map, every uploadBody call throws.
 */
class InMemoryVisualAttachmentPreparedFileReader(
    private val files: Map<String, ByteArray> = emptyMap(),
) : VisualAttachmentPreparedFileReader {
    override fun uploadBody(preparedFilePath: String): VisualArtifactUploadBody {
        val bytes = files[preparedFilePath]
            ?: error("visual_prepared_file_missing")
        return ByteArrayVisualArtifactUploadBody(bytes)
    }

    // Files live only in memory, so there is nothing to delete.
    override fun deletePreparedFile(preparedFilePath: String) = Unit
}
