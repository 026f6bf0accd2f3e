/*
 * Calls the session-scoped visual artifact endpoints through the Ktor client held by the shared
 * executor. Each request built here gets fresh auth from `newRequestAuth`, applied by `applyAuth`,
 * and its response goes through `requireSuccess` before it is read. JSON bodies that fail to
 * decode become `malformedApiResponse()`. Uploads and streamed content set the file-transfer
 * timeout. Preview, display and playback-copy calls only pick a route suffix and hand off to
 * inherited helpers.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.JsonConvertException
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.SerializationException

/**
 * The executor comes from `KtorCapabilityTransport` and supplies the HTTP client, auth headers and
 * status checks.
 */
internal class KtorVisualArtifactApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), VisualArtifactApi {
    @OptIn(InternalAPI::class)
    override suspend fun uploadVisualArtifact(
        sessionId: String,
        request: CreateVisualArtifactUploadRequestDto,
        body: VisualArtifactUploadBody,
    ): CreateVisualArtifactUploadResponseDto {
        // The caller's idempotency key is passed through, so two sends of the same request DTO
        // carry the same key.
        val auth = executor.newRequestAuth(
            includeIdempotency = true,
            idempotencyKey = request.idempotencyKey,
        )
        val response = executor.httpClient.request(visualArtifactRoute(sessionId, suffix = "uploads")) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            // The builder lambda runs before anything is sent, so a mime type that
            // `ContentType.parse` cannot read throws here and no request goes out.
            contentType(ContentType.parse(request.mimeType))
            header("X-Vxbe-Source-Kind", request.sourceKind)
            // Falls back to the body's own size when the DTO leaves it null, e.g. a null
            // `byteSize` with a 1024-byte body sends 1024.
            header("X-Vxbe-Byte-Size", request.byteSize ?: body.byteSize)
            // Optional headers are omitted entirely when null, and the title is sent only after
            // passing through `encodeAttachmentTitleHeader`.
            request.title?.let { header("X-Vxbe-Title", encodeAttachmentTitleHeader(it)) }
            request.widthPx?.let { header("X-Vxbe-Width-Px", it) }
            request.heightPx?.let { header("X-Vxbe-Height-Px", it) }
            fileTransferTimeout()
            val outgoing = body.toOutgoingContent()
            // With no outgoing content, `NullBody` is sent and `bodyType` is set to
            // `OutgoingContent` so the client sends it as-is instead of trying to serialize it.
            if (outgoing == null) {
                setBody(NullBody)
                bodyType = typeInfo<OutgoingContent>()
            } else {
                setBody(outgoing)
            }
        }
        // The status is checked before decoding, so an error response is never parsed as an upload
        // DTO.
        executor.requireSuccess(response)
        // Ktor's conversion wrapper and raw kotlinx serialization errors both end in the same
        // malformed-response outcome.
        return try {
            response.body<CreateVisualArtifactUploadResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun listVisualArtifacts(
        sessionId: String,
        limit: Int?,
        cursor: String?,
    ): ListVisualArtifactsResponseDto {
        val auth = executor.newRequestAuth(
            includeIdempotency = false,
        )
        val response = executor.httpClient.request(visualArtifactRoute(sessionId)) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            // A null limit or cursor leaves that query parameter out; a first page is asked for
            // with a null cursor.
            if (limit != null) parameter("limit", limit)
            if (cursor != null) parameter("cursor", cursor)
        }
        executor.requireSuccess(response)
        return try {
            response.body<ListVisualArtifactsResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getVisualArtifact(
        sessionId: String,
        visualArtifactId: String,
    ): GetVisualArtifactResponseDto {
        val auth = executor.newRequestAuth(
            includeIdempotency = false,
        )
        val response = executor.httpClient.request(visualArtifactRoute(sessionId, visualArtifactId)) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<GetVisualArtifactResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getVisualArtifactContent(
        sessionId: String,
        visualArtifactId: String,
    ): ByteArray {
        val auth = executor.newRequestAuth(
            includeIdempotency = false,
        )
        val response = executor.httpClient.request(
            visualArtifactRoute(sessionId, visualArtifactId, suffix = "content"),
        ) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        // Buffers the whole body in memory, and unlike the streaming variant it sets no
        // file-transfer timeout.
        return response.body<ByteArray>()
    }

    override suspend fun streamVisualArtifactContent(
        sessionId: String,
        visualArtifactId: String,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    ) {
        val auth = executor.newRequestAuth(
            includeIdempotency = false,
        )
        // `prepareRequest` with `execute` keeps the response open only while the block runs, so
        // the body is read from the channel inside it and not buffered first.
        executor.httpClient.prepareRequest(
            visualArtifactRoute(sessionId, visualArtifactId, suffix = "content"),
        ) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            fileTransferTimeout()
        }.execute { response ->
            executor.requireSuccess(response)
            val channel = response.bodyAsChannel()
            // The one 64 KiB array is reused for every chunk, so only its first `read` bytes are
            // valid and `writeChunk` must consume them before it returns.
            val buffer = ByteArray(65536)
            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(buffer)
                // A negative count means the channel has ended, while zero just means nothing is
                // available yet and the loop tries again.
                if (read < 0) break
                if (read > 0) {
                    writeChunk(buffer, read)
                }
            }
        }
    }

    /**
     * Preview and display differ only in route suffix and share the inherited byte-fetch helper.
     */
    override suspend fun getVisualArtifactPreview(
        sessionId: String,
        visualArtifactId: String,
    ): ByteArray = getDerivedImageBytes(
        route = visualArtifactRoute(sessionId, visualArtifactId, suffix = "preview"),
    )

    override suspend fun getVisualArtifactDisplay(
        sessionId: String,
        visualArtifactId: String,
    ): ByteArray = getDerivedImageBytes(
        route = visualArtifactRoute(sessionId, visualArtifactId, suffix = "display"),
    )

    /**
     * The status request and the byte stream below use the same `playback-copy` route.
     */
    override suspend fun requestVisualArtifactPlaybackCopy(
        sessionId: String,
        visualArtifactId: String,
    ): VideoPlaybackCopyStatusDto = requestVideoPlaybackCopyStatus(
        route = visualArtifactRoute(sessionId, visualArtifactId, suffix = "playback-copy"),
    )

    override suspend fun streamVisualArtifactPlaybackCopy(
        sessionId: String,
        visualArtifactId: String,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    ) {
        streamVideoPlaybackCopyBytes(
            route = visualArtifactRoute(sessionId, visualArtifactId, suffix = "playback-copy"),
            writeChunk = writeChunk,
        )
    }

    override suspend fun deleteVisualArtifact(
        sessionId: String,
        visualArtifactId: String,
    ): DeleteVisualArtifactResponseDto {
        // Asks for an idempotency header without a caller key, leaving the key's choice to
        // `newRequestAuth`.
        val auth = executor.newRequestAuth(
            includeIdempotency = true,
        )
        val response = executor.httpClient.request(visualArtifactRoute(sessionId, visualArtifactId)) {
            method = HttpMethod.Delete
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        val body = try {
            response.body<DeleteVisualArtifactResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
        // 202 Accepted means the server has only queued the deletion.
        val expectedDeletionStatus =
            if (response.status == HttpStatusCode.Accepted) {
                "deletion_pending"
            } else {
                "deleted"
            }
        // The body must echo the requested id and a status that matches the HTTP code. A 202
        // carrying "deleted", or a 200 carrying "deletion_pending", is treated as malformed.
        if (
            body.artifactId != visualArtifactId ||
            body.deletionStatus != expectedDeletionStatus
        ) {
            malformedApiResponse()
        }
        // The returned DTO has passed both checks, so callers can trust its id and status.
        return body
    }
}
