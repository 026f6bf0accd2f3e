package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

internal class KtorAccountFileApi(executor: KtorRequestExecutor) :
    KtorCapabilityTransport(executor),
    AccountFileApi {
    override suspend fun listAccountFiles(cursor: String?): AccountFileSearchResultDto {
        val auth = executor.newRequestAuth(allowLegacyFallback = false)
        val response = executor.httpClient.request {
            url(executor.root + "/api/account/files")
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            // With no cursor the parameter is left out.
            if (cursor != null) parameter("cursor", cursor)
        }
        // Status is checked first, so error bodies are never decoded as results.
        executor.requireSuccess(response)
        // Both decoding failures map to the same malformed-response error.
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
        // Only the first size bytes of each buffer belong to the chunk, so each chunk is copied
        // out at that length.
        streamAccountFileContent(
            fileReference = fileReference,
            onMetadata = { value ->
                // Previews are held fully in memory, so files above 64 MiB are refused.
                if (value.byteSize > 67_108_864L) {
                    throw AccountFilePreviewTooLarge(value)
                }
                metadata = value
            },
        ) { buffer, size ->
            chunks += buffer.copyOf(size)
        }
        // Throws if the stream finished without ever delivering metadata.
        val result = requireNotNull(metadata)
        // The size comes from the metadata, and the 64 MiB cap checked in onMetadata keeps toInt()
        // within Int range.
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
        val auth = executor.newRequestAuth(allowLegacyFallback = false)
        val response = executor.httpClient.request {
            url(executor.root + "/api/account/files/display")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(AccountFileContentRequestDto(fileReference = fileReference))
            fileTransferTimeout()
        }
        executor.requireSuccess(response)
        return response.body()
    }

    override suspend fun streamAccountFileContent(
        fileReference: String,
        onMetadata: suspend (AccountFileMetadata) -> Unit,
        writeChunk: suspend (buffer: ByteArray, size: Int) -> Unit,
    ) {
        val auth = executor.newRequestAuth(allowLegacyFallback = false)
        executor.httpClient.prepareRequest {
            url(executor.root + "/api/account/files/content")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(AccountFileContentRequestDto(fileReference = fileReference))
            fileTransferTimeout()
        }.execute { response ->
            executor.requireSuccess(response)
            // Metadata is handed over before any body bytes are read, so a throwing onMetadata
            // rejects the file without reading its content.
            val metadata = currentFileMetadata(response)
            onMetadata(metadata)
            // The body is read inside execute, while the response is still open.
            streamExactFileBody(response, metadata.byteSize, writeChunk)
        }
    }
}
