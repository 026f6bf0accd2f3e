/*
 * Fetches an attachment's bytes in a requested representation, from a local file while the content
 * is not uploaded and otherwise from one of two remote APIs. load checks for a local path first,
 * then dispatches on the representation. loadOriginal and loadDisplay then dispatch on the storage
 * family. Session attachment originals arrive as a stream and are gathered into one array here.
 */
package space.pritezo.app.ui.media

import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.VisualArtifactApi

class ApiThreadMediaContentLoader(
    private val api: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
    private val localContentLoader: ThreadMediaLocalContentLoader? = null,
) : ThreadMediaContentLoader {
    override suspend fun load(
        attachment: ThreadMediaAttachment,
        representation: ThreadMediaRepresentation,
    ): ByteArray {
        // Content that has not been uploaded yet is only available locally, as the original.
        val contentPath = attachment.localContentPath
        if (contentPath != null) {
            // Local content exists only as the original, so any other representation fails with
            // IllegalArgumentException before the local loader is consulted.
            require(representation == ThreadMediaRepresentation.Original) {
                "thread_media_derivative_not_uploaded"
            }
            // A local path with no configured local loader is an IllegalStateException, not a
            // fallback to the network.
            return localContentLoader?.load(contentPath)
                ?: throw IllegalStateException("thread_media_local_loader_not_configured")
        }
        return when (representation) {

            ThreadMediaRepresentation.Original -> loadOriginal(attachment)
            ThreadMediaRepresentation.Preview -> {
                // Only visual artifacts have a preview endpoint, so a session attachment preview
                // fails with IllegalArgumentException.
                require(attachment.storageFamily == ThreadMediaStorageFamily.VisualArtifact) {
                    "thread_media_preview_requires_visual_artifact"
                }
                api.getVisualArtifactPreview(
                    sessionId = attachment.sessionId,
                    artifactId = attachment.attachmentId,
                )
            }

            ThreadMediaRepresentation.Display -> loadDisplay(attachment)
            // Playback is never returned as a byte array, and its error message points callers to
            // copying a stream into a file instead.
            ThreadMediaRepresentation.Playback ->
                throw IllegalArgumentException("thread_media_playback_copy_streams_to_file")
        }
    }

    private suspend fun loadDisplay(attachment: ThreadMediaAttachment): ByteArray =
        when (attachment.storageFamily) {
            ThreadMediaStorageFamily.VisualArtifact ->
                api.getVisualArtifactDisplay(
                    sessionId = attachment.sessionId,
                    artifactId = attachment.attachmentId,
                )

            ThreadMediaStorageFamily.SessionAttachment ->
                sessionAttachmentApi.getSessionAttachmentDisplay(
                    sessionId = attachment.sessionId,
                    attachmentId = attachment.attachmentId,
                )
        }

    private suspend fun loadOriginal(attachment: ThreadMediaAttachment): ByteArray =
        when (attachment.storageFamily) {
            ThreadMediaStorageFamily.VisualArtifact ->
                api.getVisualArtifactContent(
                    sessionId = attachment.sessionId,
                    artifactId = attachment.attachmentId,
                )

            ThreadMediaStorageFamily.SessionAttachment -> {
                val chunks = mutableListOf<ByteArray>()
                // Each callback's buffer is copied down to bytesRead, so only the filled bytes are
                // kept and later reuse of the buffer cannot alter stored chunks.
                sessionAttachmentApi.streamSessionAttachmentContent(
                    sessionId = attachment.sessionId,
                    attachmentId = attachment.attachmentId,
                ) { buffer, bytesRead ->
                    chunks += buffer.copyOf(bytesRead)
                }
                // The result size is the sum of the chunk sizes. For example, chunks of 4 and 3
                // bytes give a 7-byte array, with the second chunk copied at offset 4. An empty
                // stream gives an empty array.
                ByteArray(chunks.sumOf(ByteArray::size)).also { assembled ->
                    var offset = 0
                    for (chunk in chunks) {
                        chunk.copyInto(assembled, destinationOffset = offset)
                        offset += chunk.size
                    }
                }
            }
        }
}
