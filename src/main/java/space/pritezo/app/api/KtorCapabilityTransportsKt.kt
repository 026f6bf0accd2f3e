/*
 * Helpers for Ktor file transfers: percent-encoding a title for a header, setting transfer
 * timeouts, reading a response's declared length and copying a response body in chunks. The length
 * from declaredPlaybackCopyLength can serve as the limit for streamPlaybackCopyWithin, which hands
 * each chunk to a caller callback.
 */
package space.pritezo.app.api

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.http.encodeURLParameter
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

/**
 * Size of the reusable read buffer in streamPlaybackCopyWithin, 65,536 bytes.
 */
private const val ACCOUNT_DATA_EXPORT_STREAM_BUFFER_BYTES: Int = 64 * 1024

private const val CONTENT_ROUTE_SUFFIX: String = "content"

private const val DISPLAY_ROUTE_SUFFIX: String = "display"

private const val FILE_TRANSFER_SOCKET_TIMEOUT_MILLIS: Long = 60_000L

private const val LIMIT_QUERY_PARAMETER: String = "limit"

private const val PLAYBACK_COPY_ROUTE_SUFFIX: String = "playback-copy"

private const val PREVIEW_ROUTE_SUFFIX: String = "preview"

private const val VISUAL_ARTIFACT_CONTENT_STREAM_BUFFER_BYTES: Int = 64 * 1024

internal fun encodeAttachmentTitleHeader(title: String): String {
    // A space becomes %20, so the value stays valid as a header.
    return title.encodeURLParameter()
}

internal fun HttpRequestBuilder.fileTransferTimeout() {
    // There is no overall deadline, but the transfer fails after 60 s with no socket activity.
    timeout {
        requestTimeoutMillis = Long.MAX_VALUE
        socketTimeoutMillis = FILE_TRANSFER_SOCKET_TIMEOUT_MILLIS
    }
}

internal fun declaredPlaybackCopyLength(response: HttpResponse): Long {
    // A missing Content-Length fails the request, so the copy always has an upper bound.
    return response.contentLength() ?: throw ApiError.NetworkFailure()
}

// Copies the channel chunk by chunk and fails once more bytes arrive than were declared.
internal suspend fun streamPlaybackCopyWithin(
    channel: ByteReadChannel,
    declared: Long,
    writeChunk: suspend (ByteArray, Int) -> Unit,
): Long {
    val buffer = ByteArray(size = ACCOUNT_DATA_EXPORT_STREAM_BUFFER_BYTES)
    var received = 0L
    while (!channel.isClosedForRead) {
        val bytesRead = channel.readAvailable(buffer)
        if (bytesRead < 0) break
        received += bytesRead
        // The check runs before writing, so excess bytes never reach writeChunk: with 100 declared
        // and 96 received, reading 8 more gives 104 and throws.
        if (received > declared) throw ApiError.NetworkFailure()
        if (bytesRead > 0) writeChunk(buffer, bytesRead)
    }
    // This can be below declared if the channel closes early; it is not compared here.
    return received
}
