/*
 * Calls the session conversation HTTP endpoints through Ktor: it lists and creates sessions, reads
 * one session, and pages or posts a session's messages and activity. Every method runs the same
 * steps in order: get a request auth from the executor, build the request with that auth applied,
 * pass the response to requireSuccess, then decode the body into the method's response type. Both
 * JsonConvertException and SerializationException during decoding go to malformedApiResponse(), so
 * callers see one outcome for an unreadable body. Only the two POST methods request an idempotency
 * key, and both fill the body's client context from the auth's client request id.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

/**
 * Keeps no state of its own. The HTTP client, auth handling and status checks all come from the
 * executor passed to KtorCapabilityTransport.
 */
internal class KtorSessionConversationApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), SessionConversationApi {
    override suspend fun listAgentSessions(): ListAgentSessionsResponseDto {
        // No idempotency key is requested, because this GET changes nothing.
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url(root + "/api/sessions")
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status is checked before the body is read, so decoding is reached only after
        // requireSuccess returns.
        executor.requireSuccess(response)
        return try {
            // body() takes its target type from the function's return type, here
            // ListAgentSessionsResponseDto.
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun createAgentSession(title: String?): CreateAgentSessionResponseDto {
        // An idempotency key is requested here; the body's client context carries the client request id.
        val auth = executor.newRequestAuth(includeIdempotency = true)
        val response = executor.httpClient.request {
            url(root + "/api/sessions")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(
                CreateAgentSessionRequestDto(
                    title = title,
                    clientContext = TaskClientContextDto(clientRequestId = auth.clientRequestId),
                ),
            )
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getSession(sessionId: String): GetSessionResponseDto =
        readSession(
            sessionId = sessionId,
            personSelected = false,
        )

    override suspend fun getSelectedSession(sessionId: String): GetSessionResponseDto =
        readSession(
            sessionId = sessionId,
            personSelected = true,
        )

    /**
     * Shared by getSession and getSelectedSession, which differ only in the personSelected flag.
     */
    private suspend fun readSession(
        sessionId: String,
        personSelected: Boolean,
    ): GetSessionResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url(sessionRoute(sessionId))
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            if (personSelected) {
                // For a selected read, the query carries this call's client request id as
                // personSelectionId. A plain read sends no query parameters.
                parameter("personSelectionId", auth.clientRequestId)
            }
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun listSessionMessages(
        sessionId: String,
        since: String?,
        before: String?,
        limit: Int?,
    ): ListSessionMessagesResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url(sessionRoute(sessionId, "messages"))
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            // Each paging parameter is added only when it is non-null. For example, since = "a",
            // before = null and limit = 20 produce the query since=a&limit=20.
            since?.let { parameter("since", it) }
            before?.let { parameter("before", it) }
            limit?.let { parameter("limit", it) }
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun sendSessionMessage(
        request: SendSessionMessageRequestDto,
        idempotencyKey: String?,
    ): SendSessionMessageResponseDto {
        // The session id travels inside the request DTO. If it is null, requireNotNull throws
        // IllegalArgumentException with this message before any auth is created or any request is
        // sent.
        val sessionId = requireNotNull(request.sessionId) { "session_id_required_for_session_message" }
        // A caller-supplied key is forwarded. When it is null, newRequestAuth receives null and
        // decides the key itself.
        val auth = executor.newRequestAuth(includeIdempotency = true, idempotencyKey = idempotencyKey)
        val outgoingRequest = request.copy(
            clientContext = request.clientContext ?: TaskClientContextDto(clientRequestId = auth.clientRequestId),
        )
        val response = executor.httpClient.request {
            url(sessionRoute(sessionId, "messages"))
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(outgoingRequest)
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun listSessionActivity(
        sessionId: String,
        since: String?,
        before: String?,
        limit: Int?,
    ): ListSessionActivityResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            // Builds the same query as listSessionMessages, but against the session's activity
            // route, and decodes ListSessionActivityResponseDto.
            url(sessionRoute(sessionId, "activity"))
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            since?.let { parameter("since", it) }
            before?.let { parameter("before", it) }
            limit?.let { parameter("limit", it) }
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
