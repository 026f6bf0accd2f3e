/*
 * Maps the four editable-artifact operations onto HTTP GET, PUT and DELETE calls, with one request
 * per method and no state kept between calls. Each method follows the same order: create a fresh
 * auth value, build the request on the session route (adding the artifact id for single-item
 * calls), attach auth inside the request builder, check the status, then decode the typed body.
 * Only the PUT call sends a request body.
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

import space.pritezo.app.api.dto.DeleteEditableArtifactResponseDto
import space.pritezo.app.api.dto.EditableArtifactEnvelopeDto
import space.pritezo.app.api.dto.ListEditableArtifactsResponseDto
import space.pritezo.app.api.dto.SaveEditableArtifactRequestDto
import space.pritezo.app.api.dto.SaveEditableArtifactResponseDto

/**
 * HTTP [EditableArtifactApi] backed by the shared [KtorRequestExecutor]. Every call is an
 * authenticated HTTP round trip against the editable-artifact routes. Non-success responses are
 * rejected by [KtorRequestExecutor.requireSuccess]; bodies that fail to decode are reported
 * through [malformedApiResponse].
 */
class KtorEditableArtifactApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), EditableArtifactApi {

    override suspend fun listEditableArtifacts(sessionId: String): ListEditableArtifactsResponseDto {
        // A new auth value is created on every call, before the request is built, and applied
        // inside the builder so that it goes on this request only.
        val auth = executor.newRequestAuth(false)
        // Called with only the session id, the route builder gives the session-level route, while
        // the other three methods also pass the artifact id.
        val response = executor.httpClient.request(editableArtifactRoute(sessionId)) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status is checked before decoding, so an error response is rejected and its body is
        // never read as the success DTO.
        executor.requireSuccess(response)
        return try {
            response.body<ListEditableArtifactsResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getEditableArtifact(
        sessionId: String,
        artifactId: String,
    ): EditableArtifactEnvelopeDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(editableArtifactRoute(sessionId, artifactId)) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<EditableArtifactEnvelopeDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun saveEditableArtifact(
        sessionId: String,
        artifactId: String,
        request: SaveEditableArtifactRequestDto,
    ): SaveEditableArtifactResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(editableArtifactRoute(sessionId, artifactId)) {
            method = HttpMethod.Put
            executor.applyAuth(this, auth)
            // The JSON content type is set before the body, so the client's content negotiation
            // serializes the request object as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        return try {
            response.body<SaveEditableArtifactResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun deleteEditableArtifact(
        sessionId: String,
        artifactId: String,
    ): DeleteEditableArtifactResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(editableArtifactRoute(sessionId, artifactId)) {
            // DELETE sends no body, but its success response is still decoded into a typed result.
            method = HttpMethod.Delete
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<DeleteEditableArtifactResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
