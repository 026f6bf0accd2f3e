/*
 * Reads and conditionally updates the AI content observability preference over HTTP, through a
 * shared executor that supplies the client, auth and status checks. The read sends a GET, calls
 * requireSuccess, then decodes the current preference. The write sends a PATCH carrying a JSON
 * body and the caller's expected revision. A 412 reply becomes ChangedElsewhere holding the
 * server's current state, and any other reply goes through requireSuccess and is decoded as Saved.
 * Each call builds its own auth value before building the request.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import kotlinx.serialization.SerializationException

import space.pritezo.app.api.dto.GetAiContentObservabilityPreferenceResponseDto
import space.pritezo.app.api.dto.UpdateAiContentObservabilityPreferenceRequestDto
import space.pritezo.app.api.dto.UpdateAiContentObservabilityPreferenceResponseDto

/** Ktor transport for AI content observability preferences. */
class KtorAiContentObservabilityApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor),
    AiContentObservabilityApi {

    override suspend fun getAiContentObservabilityPreference(): GetAiContentObservabilityPreferenceResponseDto {
        // The read passes false to newRequestAuth and the PATCH below passes true; what the flag
        // means is decided inside the executor.
        val auth = executor.newRequestAuth(false)
        val http = executor.httpClient
        val response = http.request("$root/api/preferences/ai-content-observability") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status check comes before decoding, so the body is read only after requireSuccess
        // returns.
        executor.requireSuccess(response)
        // Ktor's conversion exception and kotlinx's serialization exception both end in the same
        // malformed-response outcome.
        return try {
            response.body<GetAiContentObservabilityPreferenceResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun updateAiContentObservabilityPreference(
        request: UpdateAiContentObservabilityPreferenceRequestDto,
        expectedRevision: String,
    ): VersionedWriteResult<UpdateAiContentObservabilityPreferenceResponseDto, GetAiContentObservabilityPreferenceResponseDto> {
        val auth = executor.newRequestAuth(true)
        val http = executor.httpClient
        val response = http.request("$root/api/preferences/ai-content-observability") {
            method = HttpMethod.Patch
            executor.applyAuth(this, auth)
            executor.applyIfMatch(this, expectedRevision)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A failed If-Match carries the current server state instead of the write result.
        if (response.status.value == HttpStatusCode.PreconditionFailed.value) {
            // The token is noted before the body is decoded, so it is recorded even if decoding
            // then fails.
            executor.noteAcceptedToken(response)
            val current = try {
                response.body<GetAiContentObservabilityPreferenceResponseDto>()
            } catch (_: JsonConvertException) {
                malformedApiResponse()
            } catch (_: SerializationException) {
                malformedApiResponse()
            }
            return VersionedWriteResult.ChangedElsewhere(current)
        }
        // Only responses other than 412 reach this check.
        executor.requireSuccess(response)
        val dto = try {
            // A successful write decodes to the update response type, which differs from the type
            // the 412 branch decodes.
            response.body<UpdateAiContentObservabilityPreferenceResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
        return VersionedWriteResult.Saved(dto)
    }
}
