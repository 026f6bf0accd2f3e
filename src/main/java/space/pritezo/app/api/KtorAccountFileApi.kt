/*
 * Reads account files over HTTP: a paged listing, a display rendering, and file content whose
 * title, type and size come from response headers. streamAccountFileContent checks the status,
 * reads the metadata, hands it to onMetadata, then pushes chunks to writeChunk until exactly the
 * declared length has arrived. getAccountFileContent sits on that stream, gathering chunks in
 * memory and joining them once the size is known. A missing header, a bad length or undecodable
 * JSON ends in malformedApiResponse.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.decodeURLPart
import io.ktor.serialization.JsonConvertException
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.SerializationException

/**
 * One buffer of this size is reused for every read, so a chunk passed to writeChunk is at most 64
 * KiB and is overwritten by the next read.
 */
private const val ACCOUNT_FILE_STREAM_BUFFER_BYTES = 65_536
/**
 * This is 67,108,864 bytes, which fits in an Int.
 */
private const val ACCOUNT_FILE_PREVIEW_MAX_BYTES = 64L * 1024L * 1024L

/**
 * Builds metadata from the headers alone. The title must URL-decode to a non-blank string, and the
 * length must parse as a non-negative Long.
 */
internal fun HttpResponse.currentFileMetadata(): AccountFileMetadata {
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
        byteSize = size,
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
        // A negative count means the channel ended, while a zero count just loops for another
        // read.
        if (count < 0) break
        if (count == 0) continue
        received += count.toLong()
        // The check runs before writeChunk, so no byte past the declared size is written. For
        // example, with expectedSize 100, reads of 64 and 64 reach 128 and fail before the second
        // write.
        if (received > expectedSize) malformedApiResponse()
        writeChunk(buffer, count)
    }
    // Catches a body that ends short of the declared length.
    if (received != expectedSize) malformedApiResponse()
}

internal class KtorAccountFileApi(executor: KtorRequestExecutor) :
    KtorCapabilityTransport(executor),
    AccountFileApi {
    override suspend fun listAccountFiles(cursor: String?): AccountFileSearchResultDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url(executor.root + "/api/account/files")
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            // The cursor parameter is sent only when one is given.
            if (cursor != null) parameter("cursor", cursor)
        }
        executor.requireSuccess(response)
        return try {
            response.body<AccountFileSearchResultDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getAccountFileContent(fileReference: String): AccountFileContent {
        var metadata: AccountFileMetadata? = null
        val chunks = mutableListOf<ByteArray>()
        streamAccountFileContent(
            fileReference = fileReference,
            onMetadata = { value ->
                // Previews are held fully in memory, so files above 64 MiB are refused.
                if (value.byteSize > ACCOUNT_FILE_PREVIEW_MAX_BYTES) {
                    throw AccountFilePreviewTooLarge(value)
                }
                metadata = value
            },
        ) { buffer, size ->
            chunks += buffer.copyOf(size)
        }
        val result = requireNotNull(metadata)
        // toInt is exact because byteSize was capped at 64 MiB. The stream also guaranteed that
        // the chunks add up to exactly byteSize, so they fill the array with no gap.
        val bytes = ByteArray(result.byteSize.toInt())
        var offset = 0
        chunks.forEach { chunk ->
            chunk.copyInto(bytes, offset)
            offset += chunk.size
        }
        return AccountFileContent(
            title = result.title,
            mimeType = result.mimeType,
            bytes = bytes,
        )
    }

    override suspend fun getAccountFileDisplay(fileReference: String): ByteArray {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url(executor.root + "/api/account/files/display")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(AccountFileContentRequestDto(fileReference = fileReference))
            fileTransferTimeout()
        }
        executor.requireSuccess(response)
        // The raw bytes come back without a length check or malformed-response mapping.
        return response.body()
    }

    override suspend fun streamAccountFileContent(
        fileReference: String,
        onMetadata: suspend (AccountFileMetadata) -> Unit,
        writeChunk: suspend (buffer: ByteArray, size: Int) -> Unit,
    ) {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        executor.httpClient.prepareRequest {
            url(executor.root + "/api/account/files/content")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(AccountFileContentRequestDto(fileReference = fileReference))
            fileTransferTimeout()
        }.execute { response ->
            executor.requireSuccess(response)
            val metadata = response.currentFileMetadata()
            onMetadata(metadata)
            response.streamExactFileBody(metadata.byteSize, writeChunk)
        }
    }
}
