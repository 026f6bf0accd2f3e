/*
 * Sends the memory endpoints' HTTP calls through a shared request executor and turns each response
 * into its DTO. Every method runs the same steps in order: build auth, send the request with that
 * auth, call requireSuccess, decode the body, and turn decode failures into
 * malformedApiResponse(). The two read calls ask for auth without an idempotency key. The three
 * mutations ask for one and also pass a caller-supplied revision to applyIfMatch. Every URL is
 * root followed by MEMORY_ROOT plus an optional suffix.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

internal class KtorMemoryApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), MemoryApi {
    /** Lists the stored memory entries. */
    override suspend fun listMemories(): ListMemoriesResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url("$root$MEMORY_ROOT")
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The body is decoded only after this check returns.
        executor.requireSuccess(response)
        return try {
            response.body<ListMemoriesResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    /** Deletes one memory entry, guarded by its expected revision. */
    override suspend fun deleteMemory(entryId: String, expectedRevisionId: String): DeleteMemoryResponseDto {
        // Mutations ask for an idempotency key; the read calls pass false.
        val auth = executor.newRequestAuth(includeIdempotency = true)
        val response = executor.httpClient.request {
            // The id goes through executor.pathSegment before it is joined into the path; it is
            // not interpolated raw.
            url("$root$MEMORY_ROOT/${executor.pathSegment(entryId)}")
            method = HttpMethod.Delete
            executor.applyAuth(this, auth)
            // The expected revision is applied after auth; correctMemory and deleteStatedShorthand
            // follow the same order.
            executor.applyIfMatch(this, expectedRevisionId)
        }
        executor.requireSuccess(response)
        return try {
            response.body<DeleteMemoryResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    /**
     * Replaces an entry's summary with a PATCH that carries the same auth and revision guard as
     * deleteMemory, plus a JSON body of CorrectMemoryRequestDto(summary).
     */
    override suspend fun correctMemory(
        entryId: String,
        expectedRevisionId: String,
        summary: String,
    ): CorrectMemoryResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = true)
        val response = executor.httpClient.request {
            url("$root$MEMORY_ROOT/${executor.pathSegment(entryId)}")
            method = HttpMethod.Patch
            executor.applyAuth(this, auth)
            executor.applyIfMatch(this, expectedRevisionId)
            // The JSON content type is set before setBody so the client serializes the DTO as
            // JSON.
            contentType(ContentType.Application.Json)
            setBody(CorrectMemoryRequestDto(summary))
        }
        executor.requireSuccess(response)
        return try {
            response.body<CorrectMemoryResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    /**
     * Reads from the fixed shorthands path under MEMORY_ROOT, so with MEMORY_ROOT "/api/memory"
     * the URL is root + "/api/memory/shorthands".
     */
    override suspend fun listStatedShorthands(): ListStatedShorthandsResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request {
            url("$root$MEMORY_ROOT/shorthands")
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<ListStatedShorthandsResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    /**
     * Its guard is the expected source revision, passed to applyIfMatch in the same way as entry
     * revisions.
     */
    override suspend fun deleteStatedShorthand(
        shorthandId: String,
        expectedSourceRevision: String,
    ): DeleteStatedShorthandResponseDto {
        val auth = executor.newRequestAuth(includeIdempotency = true)
        val response = executor.httpClient.request {
            url("$root$MEMORY_ROOT/shorthands/${executor.pathSegment(shorthandId)}")
            method = HttpMethod.Delete
            executor.applyAuth(this, auth)
            executor.applyIfMatch(this, expectedSourceRevision)
        }
        executor.requireSuccess(response)
        return try {
            response.body<DeleteStatedShorthandResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    private companion object {
        /**
         * Shared path prefix that is appended to root in every request URL built here.
         */
        const val MEMORY_ROOT = "/api/memory"
    }
}
