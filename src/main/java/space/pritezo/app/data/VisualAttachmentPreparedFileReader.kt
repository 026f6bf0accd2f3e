/*
 * Turns a prepared file path into an upload body, and deletes that file once the caller is done
 * with it.
 */
package space.pritezo.app.data

import space.pritezo.app.api.VisualArtifactUploadBody

interface VisualAttachmentPreparedFileReader {
    fun uploadBody(preparedFilePath: String): VisualArtifactUploadBody
    fun deletePreparedFile(preparedFilePath: String)
}
