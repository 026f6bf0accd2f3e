/*
 * Declares the suspend operations a client uses for attachments bound to one session: upload,
 * delete, two ways of reading content, and a playback copy that is requested and streamed
 * separately. An implementer overrides only the operations it supports, and callers of the rest
 * get an exception whose message names the missing feature.
 */
package space.pritezo.app.api

/** Contract for session-scoped attachments. Every default implementation throws [UnsupportedOperationException]. */
interface SessionAttachmentApi {

    suspend fun uploadSessionAttachment(
        sessionId: String,
        request: CreateSessionAttachmentUploadRequestDto,
        body: VisualArtifactUploadBody,
    ): CreateSessionAttachmentUploadResponseDto =
        throw UnsupportedOperationException("session_attachments_not_supported")

    suspend fun deleteSessionAttachment(
        sessionId: String,
        sessionAttachmentId: String,
    ): DeleteSessionAttachmentResponseDto =
        throw UnsupportedOperationException("session_attachments_not_supported")

    /**
     * The content is handed to writeChunk rather than returned, unlike
     * getSessionAttachmentDisplay, which returns one ByteArray.
     */
    suspend fun streamSessionAttachmentContent(
        sessionId: String,
        attachmentId: String,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    ) {
        throw UnsupportedOperationException("session_attachment_content_not_supported")
    }

    suspend fun getSessionAttachmentDisplay(
        sessionId: String,
        attachmentId: String,
    ): ByteArray = throw UnsupportedOperationException("session_attachment_display_not_supported")

    suspend fun requestSessionAttachmentPlaybackCopy(
        sessionId: String,
        attachmentId: String,
    ): VideoPlaybackCopyStatusDto =
        throw UnsupportedOperationException("session_attachment_playback_copy_not_supported")

    suspend fun streamSessionAttachmentPlaybackCopy(
        sessionId: String,
        attachmentId: String,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    ) {
        // The message here is the same as in requestSessionAttachmentPlaybackCopy, so it does not
        // tell a caller which of the two playback operations was unsupported.
        throw UnsupportedOperationException("session_attachment_playback_copy_not_supported")
    }
}
