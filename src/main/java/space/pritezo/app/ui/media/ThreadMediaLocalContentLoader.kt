package space.pritezo.app.ui.media

/**
 * Loads local media content into memory.
 */
interface ThreadMediaLocalContentLoader {
    /**
     * Loads the content at [localContentPath].
     */
    suspend fun load(localContentPath: String): ByteArray
}
