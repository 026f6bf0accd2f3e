package space.pritezo.app.ui.media

/**
 * Checks and streams a server playback copy.
 */
interface ThreadMediaPlaybackCopyLoader {
    /**
     * Checks whether the server playback copy is available yet.
     */
    suspend fun status(attachment: ThreadMediaAttachment): ThreadMediaPlaybackCopyState

    /**
     * Streams the ready playback copy in chunks.
     */
    suspend fun stream(
        attachment: ThreadMediaAttachment,
        writeChunk: suspend (chunk: ByteArray, byteCount: Int) -> Unit
    )
}
