/*
 * Gets the server-side playback copy of a stored video attachment, sending each request to one of
 * two APIs based on the attachment's storage family. status asks the matching API about the copy
 * and turns its state string into a ThreadMediaPlaybackCopyState, while stream passes the copy's
 * bytes to the caller's writeChunk callback. No state is kept between calls.
 */
package space.pritezo.app.ui.media

import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.VisualArtifactApi

class ApiThreadMediaPlaybackCopyLoader(
    private val visualArtifactApi: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
) : ThreadMediaPlaybackCopyLoader {
    override suspend fun status(
        attachment: ThreadMediaAttachment,
    ): ThreadMediaPlaybackCopyState {
        // Only videos with no local file qualify, so anything else throws IllegalArgumentException
        // before any network request is made.
        require(
            attachment.kind == ThreadMediaKind.Video &&
                attachment.localContentPath == null,
        ) { "thread_media_playback_copy_requires_stored_video" }
        val status =
            when (attachment.storageFamily) {
                ThreadMediaStorageFamily.VisualArtifact ->
                    visualArtifactApi.requestVisualArtifactPlaybackCopy(
                        sessionId = attachment.sessionId,
                        artifactId = attachment.attachmentId,
                    )
                ThreadMediaStorageFamily.SessionAttachment ->
                    sessionAttachmentApi.requestSessionAttachmentPlaybackCopy(
                        sessionId = attachment.sessionId,
                        attachmentId = attachment.attachmentId,
                    )
            }
        // A "ready" copy only counts when it reports a positive size.
        val verifiedReady =
            status.byteSize
                ?.takeIf { byteSize -> byteSize > 0 }
                ?.let(ThreadMediaPlaybackCopyState::Ready)
        // For example, state "ready" with byteSize 0 or null becomes Failed, while byteSize 4096
        // becomes Ready(4096). Any state string not listed throws IllegalStateException instead of
        // counting as a failure.
        return when (status.state) {
            "preparing" -> ThreadMediaPlaybackCopyState.Preparing
            "ready" -> verifiedReady ?: ThreadMediaPlaybackCopyState.Failed
            "failed" -> ThreadMediaPlaybackCopyState.Failed
            else -> error("thread_media_playback_copy_state_unknown")
        }
    }

    /**
     * Unlike status, this does not check the video and local-path requirement, and each chunk goes
     * to writeChunk as the API hands it over.
     */
    override suspend fun stream(
        attachment: ThreadMediaAttachment,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    ) {
        when (attachment.storageFamily) {
            ThreadMediaStorageFamily.VisualArtifact ->
                visualArtifactApi.streamVisualArtifactPlaybackCopy(
                    sessionId = attachment.sessionId,
                    artifactId = attachment.attachmentId,
                    writeChunk = writeChunk,
                )
            ThreadMediaStorageFamily.SessionAttachment ->
                sessionAttachmentApi.streamSessionAttachmentPlaybackCopy(
                    sessionId = attachment.sessionId,
                    attachmentId = attachment.attachmentId,
                    writeChunk = writeChunk,
                )
        }
    }
}
