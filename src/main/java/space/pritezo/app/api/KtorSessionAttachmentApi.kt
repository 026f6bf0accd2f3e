/*
 * Performs session attachment operations over Ktor HTTP: streaming content, fetching display
 * images, requesting and streaming playback copies, uploading and deleting. Methods that build
 * their own request set the attachment route, attach auth from executor.newRequestAuth and call
 * executor.requireSuccess before reading the body. The display and playback-copy methods pass the
 * route to helpers inherited from KtorCapabilityTransport. Response bodies that fail to
 * deserialize become malformedApiResponse() instead of raising serialization exceptions.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.SerializationException

class KtorSessionAttachmentApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), SessionAttachmentApi {
    /**
     * Reads the body inside execute's block, so the whole stream is consumed before the response
     * is released. One buffer is reused for every call, so writeChunk must use or copy bytes 0
     * until valueCount before it returns.
     */
    override suspend fun streamSessionAttachmentContent(
        sessionId: String,
        sessionAttachmentId: String,
        writeChunk: suspend (bytes: ByteArray, valueCount: Int) -> Unit,
    ) {
        val requestAuth = executor.newRequestAuth(false)
        HttpStatement(
            HttpRequestBuilder().apply {
                url(sessionAttachmentRoute(sessionId, sessionAttachmentId, "content"))
                method = HttpMethod.Get
                executor.applyAuth(this, requestAuth)
                fileTransferTimeout()
            },
            executor.httpClient,
        ).execute { response ->
            executor.requireSuccess(response)
            val channel = response.bodyAsChannel()
            // A 64 KiB buffer caps each chunk at 65536 bytes.
            val buffer = ByteArray(64 * 1024)
            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(buffer)
                // A negative count marks the end of the stream, and a zero count is skipped
                // without calling writeChunk.
                if (read < 0) break
                if (read > 0) writeChunk(buffer, read)
            }
        }
    }

    override suspend fun getSessionAttachmentDisplay(
        sessionId: String,
        sessionAttachmentId: String,
    ): ByteArray = getDerivedImageBytes(sessionAttachmentRoute(sessionId, sessionAttachmentId, "display"))

    /**
     * Uses the same "playback-copy" route suffix as the streaming method below.
     */
    override suspend fun requestSessionAttachmentPlaybackCopy(
        sessionId: String,
        sessionAttachmentId: String,
    ): VideoPlaybackCopyStatusDto =
        requestVideoPlaybackCopyStatus(sessionAttachmentRoute(sessionId, sessionAttachmentId, "playback-copy"))

    override suspend fun streamSessionAttachmentPlaybackCopy(
        sessionId: String,
        sessionAttachmentId: String,
        writeChunk: suspend (bytes: ByteArray, valueCount: Int) -> Unit,
    ) {
        streamVideoPlaybackCopyBytes(sessionAttachmentRoute(sessionId, sessionAttachmentId, "playback-copy"), writeChunk)
    }

    override suspend fun uploadSessionAttachment(
        sessionId: String,
        request: CreateSessionAttachmentUploadRequestDto,
        body: VisualArtifactUploadBody,
    ): CreateSessionAttachmentUploadResponseDto {
        // Passes the request's idempotency key to the auth setup, which the content stream does
        // not.
        val requestAuth = executor.newRequestAuth(true, request.idempotencyKey)
        val response =
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(sessionAttachmentRoute(sessionId, suffix = "uploads"))
                    method = HttpMethod.Post
                    executor.applyAuth(this, requestAuth)
                    // ContentType.parse throws on a malformed mimeType before anything is sent.
                    contentType(ContentType.parse(request.mimeType))
                    header("X-Vxbe-Source-Kind", request.sourceKind)
                    header("X-Vxbe-Attachment-Kind", request.kind)
                    // The size declared in request.byteSize is used when it is set, and
                    // body.byteSize only when it is null.
                    header("X-Vxbe-Byte-Size", request.byteSize ?: body.byteSize)
                    // The title header is sent only when a title exists, and it goes through
                    // encodeAttachmentTitleHeader first.
                    request.title?.let { header("X-Vxbe-Title", encodeAttachmentTitleHeader(it)) }
                    fileTransferTimeout()
                    setBody(body.toOutgoingContent())
                },
                executor.httpClient,
            ).execute()
        executor.requireSuccess(response)
        // Both exception types map to the same malformedApiResponse result, so callers see one
        // outcome for any unparsable body.
        return try {
            response.body<CreateSessionAttachmentUploadResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun deleteSessionAttachment(
        sessionId: String,
        sessionAttachmentId: String,
    ): DeleteSessionAttachmentResponseDto {
        val requestAuth = executor.newRequestAuth(true)
        val response =
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(sessionAttachmentRoute(sessionId, sessionAttachmentId))
                    method = HttpMethod.Delete
                    executor.applyAuth(this, requestAuth)
                },
                executor.httpClient,
            ).execute()
        executor.requireSuccess(response)
        val status =
            try {
                response.body<DeleteSessionAttachmentResponseDto>()
            } catch (e: JsonConvertException) {
                malformedApiResponse()
            } catch (e: SerializationException) {
                malformedApiResponse()
            }
        // 202 Accepted means the deletion is still pending; any other success means it is done.
        val expectedDeletionStatus =
            if (response.status == HttpStatusCode.Accepted) "deletion_pending" else "deleted"
        // For example, a 202 reply whose body says "deleted", or a body naming another attachment
        // id, is rejected. A 200 reply whose body says "deleted" and names this id is returned.
        if (status.attachmentId != sessionAttachmentId || status.deletionStatus != expectedDeletionStatus) {
            return malformedApiResponse()
        }
        return status
    }
}
