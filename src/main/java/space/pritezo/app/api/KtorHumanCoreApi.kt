/*
 * Reads and updates the human-core record over HTTP through a shared request executor, which
 * supplies the client, auth, status checks and revision header. Reads send a GET to the same path
 * that writes PATCH with a JSON body. A 412 reply to a write is decoded as the current record and
 * returned as a ChangedElsewhere result. Bodies that fail JSON conversion or deserialization go to
 * malformedApiResponse().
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

class KtorHumanCoreApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor),
    HumanCoreApi {
    override suspend fun getHumanCore(): GetHumanCoreResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request("$root/api/human-core") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status is checked before the body is decoded as a DTO.
        executor.requireSuccess(response)
        return try {
            response.body<GetHumanCoreResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun updateHumanCore(
        request: UpdateHumanCoreRequestDto,
        expectedRevision: String,
    ): VersionedWriteResult<UpdateHumanCoreResponseDto, GetHumanCoreResponseDto> {
        val auth = executor.newRequestAuth(true)
        val response = executor.httpClient.request("$root/api/human-core") {
            method = HttpMethod.Patch
            executor.applyAuth(this, auth)
            // The caller's expectedRevision goes into the If-Match header, so a stale revision
            // produces the 412 handled below.
            executor.applyIfMatch(this, expectedRevision)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // 412: the revision no longer matches; the body carries the current state.
        if (response.status.value == HTTP_PRECONDITION_FAILED) {
            executor.noteAcceptedToken(response)
            val current = try {
                response.body<GetHumanCoreResponseDto>()
            } catch (e: JsonConvertException) {
                malformedApiResponse()
            } catch (e: SerializationException) {
                malformedApiResponse()
            }
            return VersionedWriteResult.ChangedElsewhere(current)
        }
        // This general status check comes after the 412 branch, so a conflict returns
        // ChangedElsewhere instead of passing through it.
        executor.requireSuccess(response)
        val saved = try {
            response.body<UpdateHumanCoreResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
        return VersionedWriteResult.Saved(saved)
    }
}
