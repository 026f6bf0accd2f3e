/*
 * Reads and conditionally updates capability preferences over HTTP through a shared request
 * executor, which supplies the client, authentication, the If-Match header and status checks. A
 * read sends an authenticated GET and decodes the body. An update sends a PATCH carrying the
 * expected revision and wraps the outcome in a versioned write result. Decoding failures from
 * either Ktor conversion or kotlinx serialization go to malformedApiResponse.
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

class KtorCapabilityPreferencesApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), CapabilityPreferencesApi {
    override suspend fun getCapabilityPreferences(): GetCapabilityPreferencesResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(root + "/api/capability-preferences") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status is checked before the body is decoded, so decoding only runs after
        // requireSuccess returns.
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun updateCapabilityPreferences(
        request: UpdateCapabilityPreferencesRequestDto,
        expectedRevision: String,
    ): VersionedWriteResult<UpdateCapabilityPreferencesResponseDto, GetCapabilityPreferencesResponseDto> {
        val auth = executor.newRequestAuth(true)
        val response = executor.httpClient.request(root + "/api/capability-preferences") {
            method = HttpMethod.Patch
            executor.applyAuth(this, auth)
            // The server compares this revision with its own; a mismatch produces the 412 branch
            // below instead of a write.
            executor.applyIfMatch(this, expectedRevision)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // 412: the revision no longer matches; the body carries the current server state.
        return if (response.status.value == HTTP_PRECONDITION_FAILED) {
            // A 412 response still goes through noteAcceptedToken, even though the write was
            // rejected.
            executor.noteAcceptedToken(response)
            VersionedWriteResult.ChangedElsewhere(
                try {
                    response.body<GetCapabilityPreferencesResponseDto>()
                } catch (_: JsonConvertException) {
                    malformedApiResponse()
                } catch (_: SerializationException) {
                    malformedApiResponse()
                },
            )
        } else {
            // Any status other than 412 passes through requireSuccess before its body is decoded
            // as the saved result.
            executor.requireSuccess(response)
            VersionedWriteResult.Saved(
                try {
                    response.body<UpdateCapabilityPreferencesResponseDto>()
                } catch (_: JsonConvertException) {
                    malformedApiResponse()
                } catch (_: SerializationException) {
                    malformedApiResponse()
                },
            )
        }
    }
}
