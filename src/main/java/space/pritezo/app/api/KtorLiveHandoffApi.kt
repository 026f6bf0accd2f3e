/*
 * Requests a view for one live handoff within a session by sending an authenticated POST to that
 * handoff's view route, then decoding the reply into a response DTO; bodies that fail to decode go
 * to malformedApiResponse.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import space.pritezo.app.api.dto.MintLiveHandoffViewResponseDto

internal class KtorLiveHandoffApi(
    executor: KtorRequestExecutor
) : KtorCapabilityTransport(executor), LiveHandoffApi {
    override suspend fun mintLiveHandoffView(
        sessionId: String,
        handoffId: String
    ): MintLiveHandoffViewResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            // handoffId goes through pathSegment before it is placed in the route, while sessionId
            // is passed to sessionRoute unchanged.
            url(sessionRoute(sessionId, "live-handoffs/${executor.pathSegment(handoffId)}/view"))
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
        }
        // The status is checked here, before any attempt to decode the body.
        executor.requireSuccess(response)
        // Only the two decode exceptions below are caught; any other exception thrown while
        // reading the body propagates to the caller.
        return try {
            response.body<MintLiveHandoffViewResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }
}
