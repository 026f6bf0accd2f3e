/*
 * Fetches one attachment representation's bytes, or null.
 */
package space.pritezo.app.ui.media

fun interface ThreadMediaContentLoader {
    suspend fun load(attachment: ThreadMediaAttachment, representation: ThreadMediaRepresentation): ByteArray?
}
