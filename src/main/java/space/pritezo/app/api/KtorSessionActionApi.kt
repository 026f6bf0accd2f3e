/*
 * Sends session-related HTTP calls through a shared Ktor executor and turns each reply into a
 * typed DTO, or raw bytes for file content. Every method follows the same order. It builds a fresh
 * auth value with executor.newRequestAuth, then issues the request and applies that auth inside
 * the request builder. It then checks the response with executor.requireSuccess and only after
 * that reads the body. A body that fails to decode is reported through malformedApiResponse(). The
 * class keeps no state of its own and uses only the executor and helpers inherited from
 * KtorCapabilityTransport.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import space.pritezo.app.api.dto.SubmitMessageFeedbackRequestDto
import space.pritezo.app.api.dto.SubmitMessageFeedbackResponseDto

/**
 * One class serves both SessionActionApi and SessionInteractionApi, so both interfaces share one
 * executor and one way of building routes.
 */
internal class KtorSessionActionApi(executor: KtorRequestExecutor) :
    KtorCapabilityTransport(executor),
    SessionActionApi,
    SessionInteractionApi {
    /**
     * The idempotency key may be null here, and it is passed on unchanged to newRequestAuth
     * together with true.
     */
    override suspend fun respondToSessionCheckIn(
        sessionId: String,
        checkInId: String,
        request: RespondToCheckInRequestDto,
        idempotencyKey: String?,
    ): RespondToSessionCheckInResponseDto {
        val auth = executor.newRequestAuth(true, idempotencyKey)
        // Only checkInId goes through executor.pathSegment before it is put into the route;
        // sessionId goes to sessionRoute as given. For example, check-in "c1" adds
        // "check-ins/c1/respond" under the session route.
        val response = executor.httpClient.request(sessionRoute(sessionId, "check-ins/${executor.pathSegment(checkInId)}/respond")) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            // The JSON content type is set before setBody so the request DTO is sent as a JSON
            // body.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The status is checked before the body is read, so decoding only happens once
        // requireSuccess has returned.
        executor.requireSuccess(response)
        // Undecodable bodies are reported as a malformed API response.
        return try {
            response.body<RespondToSessionCheckInResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun submitMessageFeedback(
        sessionId: String,
        messageId: String,
        request: SubmitMessageFeedbackRequestDto,
    ): SubmitMessageFeedbackResponseDto {
        // Feedback is posted without an idempotency key, and newRequestAuth gets false instead of
        // true.
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(
            sessionRoute(
                sessionId,
                "messages/${executor.pathSegment(messageId)}/feedback",
            ),
        ) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        // Both exception types are caught because decoding can fail in Ktor's converter
        // (JsonConvertException) or in kotlinx serialization itself (SerializationException).
        return try {
            response.body<SubmitMessageFeedbackResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    /**
     * Posts to the same check-ins respond route and decodes the same response type as
     * respondToSessionCheckIn. Only the request DTO differs, and here the idempotency key must be
     * non-null.
     */
    override suspend fun provideExactValueToSessionCheckIn(
        sessionId: String,
        checkInId: String,
        request: ProvideExactValueCheckInRequestDto,
        idempotencyKey: String,
    ): RespondToSessionCheckInResponseDto {
        val auth = executor.newRequestAuth(true, idempotencyKey)
        val response = executor.httpClient.request(sessionRoute(sessionId, "check-ins/${executor.pathSegment(checkInId)}/respond")) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        return try {
            response.body<RespondToSessionCheckInResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun resolveConnectedAccountRequirement(
        sessionId: String,
        request: ResolveConnectedAccountRequirementRequestDto,
        idempotencyKey: String,
    ): RespondToSessionCheckInResponseDto {
        val auth = executor.newRequestAuth(true, idempotencyKey)
        // This route has a fixed segment under the session and names no check-in, yet the reply
        // decodes into the check-in response DTO.
        val response = executor.httpClient.request(sessionRoute(sessionId, "connection-requirements/resolve")) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        return try {
            response.body<RespondToSessionCheckInResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun completeConnectionInteraction(
        sessionId: String,
        interactionId: String,
        idempotencyKey: String,
    ): RespondToSessionCheckInResponseDto {
        val auth = executor.newRequestAuth(true, idempotencyKey)
        // The interactionId is encoded with pathSegment, and the POST carries no body, so no
        // content type is set.
        val response = executor.httpClient.request(
            sessionRoute(
                sessionId,
                "interactions/${executor.pathSegment(interactionId)}/connection-complete",
            ),
        ) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<RespondToSessionCheckInResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun requestMcpSignInLink(
        sessionId: String,
        checkInId: String,
    ): SessionMcpSignInLinkResponseDto {
        val auth = executor.newRequestAuth(false)
        // No idempotency key is sent, and the POST has no body; the reply decodes into the sign-in
        // link DTO.
        val response = executor.httpClient.request(
            sessionRoute(
                sessionId,
                "check-ins/${executor.pathSegment(checkInId)}/mcp-sign-in",
            ),
        ) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<SessionMcpSignInLinkResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun stopSessionAction(
        actionId: String,
        request: StopTaskRequestDto,
    ): StopSessionActionResponseDto {
        // The idempotency key comes from the request's clientContext and is null when
        // clientContext or its key is null.
        val auth = executor.newRequestAuth(true, request.clientContext?.idempotencyKey)
        // This route is built from root and not from sessionRoute, so it is keyed by action and
        // not by session.
        val response = executor.httpClient.request("$root/api/session/actions/$actionId/stop") {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        return try {
            response.body<StopSessionActionResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getSessionSavedFile(
        actionId: String,
        fileId: String,
    ): SavedFileAccessDto {
        val auth = executor.newRequestAuth(false)
        // A plain GET with no body that returns file access details as JSON.
        val response = executor.httpClient.request("$root/api/session/actions/$actionId/files/$fileId") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<SavedFileAccessDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getSessionSavedFileContent(
        actionId: String,
        fileId: String,
    ): ByteArray {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request("$root/api/session/actions/$actionId/files/$fileId/content") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        // The content is read as raw bytes with no JSON decoding, so there is no
        // malformed-response handling here.
        return response.body<ByteArray>()
    }
}
