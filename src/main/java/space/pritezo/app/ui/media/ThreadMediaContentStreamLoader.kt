/*
 * Streams an attachment's content through writeChunk as byte chunks with a count.
 */
package space.pritezo.app.ui.media

fun interface ThreadMediaContentStreamLoader {
    suspend fun stream(
        attachment: ThreadMediaAttachment,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    )
}
