package space.pritezo.app.ui.media

/**
 * Streams local media content.
 */
interface ThreadMediaLocalContentStreamLoader {
    /**
     * Streams [localContentPath] in chunks.
     */
    suspend fun stream(
        localContentPath: String,
        writeChunk: suspend (chunk: ByteArray, byteCount: Int) -> Unit
    )
}
