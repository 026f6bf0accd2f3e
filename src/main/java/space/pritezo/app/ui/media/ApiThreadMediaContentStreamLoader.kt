/*
 * Streams an attachment's original content chunk by chunk to the caller's writeChunk. The source
 * is a local path while the content is not uploaded, otherwise the remote API matching the
 * attachment's storage family. No representation is chosen and nothing is buffered, so chunks pass
 * straight through.
 */
package space.pritezo.app.ui.media

import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.VisualArtifactApi

class ApiThreadMediaContentStreamLoader(
    private val visualArtifactApi: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
    private val localContentStreamLoader: ThreadMediaLocalContentStreamLoader? = null,
) : ThreadMediaContentStreamLoader {
    override suspend fun stream(
        attachment: ThreadMediaAttachment,
        writeChunk: suspend (buffer: ByteArray, bytesRead: Int) -> Unit,
    ) {
        val localContentPath = attachment.localContentPath
        if (localContentPath != null) {
            // A local path with no configured stream loader fails with IllegalStateException
            // rather than falling back to the network.
            val loader =
                localContentStreamLoader
                    ?: throw IllegalStateException("thread_media_local_stream_loader_not_configured")
            loader.stream(localContentPath, writeChunk)
            return
        }
        // writeChunk is forwarded unchanged, so each buffer and byte count reaches the caller
        // exactly as the API delivers it.
        when (attachment.storageFamily) {
            ThreadMediaStorageFamily.SessionAttachment -> sessionAttachmentApi.streamSessionAttachmentContent(
                sessionId = attachment.sessionId,
                attachmentId = attachment.attachmentId,
                writeChunk = writeChunk,
            )

            ThreadMediaStorageFamily.VisualArtifact -> visualArtifactApi.streamVisualArtifactContent(
                sessionId = attachment.sessionId,
                artifactId = attachment.attachmentId,
                writeChunk = writeChunk,
            )
        }
    }
}
