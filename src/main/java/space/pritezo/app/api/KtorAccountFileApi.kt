package space.pritezo.app.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.decodeURLPart
import io.ktor.utils.io.readAvailable

private const val ACCOUNT_FILE_STREAM_BUFFER_BYTES = 65_536
private const val ACCOUNT_FILE_PREVIEW_MAX_BYTES = 64L * 1024L * 1024L

internal fun HttpResponse.currentFileMetadata(): AccountFileMetadata {
    // The title is URL-decoded, and a missing header or a title that is blank after decoding is
    // rejected.
    val title = headers["x-vxbe-file-title"]
        ?.decodeURLPart()
        ?.takeIf(String::isNotBlank)
        ?: malformedApiResponse()
    val mimeType = headers[HttpHeaders.ContentType] ?: malformedApiResponse()
    val size = headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: malformedApiResponse()
    if (size < 0L) malformedApiResponse()
    return AccountFileMetadata(
        title = title,
        mimeType = mimeType,
        size = size,
    )
}

// Streams the body in chunks and rejects it unless exactly expectedSize bytes arrive.
internal suspend fun HttpResponse.streamExactFileBody(
    expectedSize: Long,
    writeChunk: suspend (ByteArray, Int) -> Unit,
) {
    val channel = bodyAsChannel()
    val buffer = ByteArray(ACCOUNT_FILE_STREAM_BUFFER_BYTES)
    var received = 0L
    while (!channel.isClosedForRead) {
        val count = channel.readAvailable(buffer, 0, buffer.size)
        if (count < 0) break
        if (count == 0) continue
        received += count.toLong()
        // Checked before writeChunk, so bytes beyond expectedSize are never written.
        if (received > expectedSize) malformedApiResponse()
        // The buffer is reused on the next read, and only its first count bytes are valid.
        writeChunk(buffer, count)
    }
    // Also rejects a body that ends short of expectedSize.
    if (received != expectedSize) malformedApiResponse()
}
