/*
 * Sends scheduled task reads and writes over a Ktor HTTP client and turns the replies into DTOs.
 * Each method follows the same path: get request auth from the executor, build the request on a
 * route from scheduledTaskRoute, let the executor apply auth, check the status, then decode the
 * body. A JsonConvertException or SerializationException while decoding goes to
 * malformedApiResponse. Reads call newRequestAuth(false), while writes call newRequestAuth(true)
 * with the caller's idempotency key. The update alone sends an expected revision through
 * applyIfMatch and returns a 412 reply as a result value instead of passing it to requireSuccess.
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

/**
 * executor comes from the KtorCapabilityTransport base, and every request here uses its httpClient
 * and its auth, status and token helpers.
 */
internal class KtorScheduledWorkApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor),
    ScheduledWorkApi {
    /**
     * A null sessionId goes straight into scheduledTaskRoute, so that function alone decides which
     * route a missing session maps to.
     */
    override suspend fun listScheduledTasks(sessionId: String?): ListScheduledTasksResponseDto {
        val auth = executor.newRequestAuth(false)
        val response =
            executor.httpClient.request {
                url(scheduledTaskRoute(sessionId))
                method = HttpMethod.Get
                executor.applyAuth(this, auth)
            }
        executor.requireSuccess(response)
        return try {
            response.body<ListScheduledTasksResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getScheduledTask(
        sessionId: String,
        scheduledTaskId: String,
    ): GetScheduledTaskResponseDto {
        val auth = executor.newRequestAuth(false)
        val response =
            executor.httpClient.request {
                url(scheduledTaskRoute(sessionId, scheduledTaskId))
                method = HttpMethod.Get
                executor.applyAuth(this, auth)
            }
        executor.requireSuccess(response)
        return try {
            response.body<GetScheduledTaskResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun updateScheduledTask(
        sessionId: String,
        scheduledTaskId: String,
        request: UpdateScheduledTaskRequestDto,
        expectedRevision: String,
        idempotencyKey: String?,
    ): VersionedWriteResult<UpdateScheduledTaskResponseDto, GetScheduledTaskResponseDto> {
        // The auth is built before the request block so the idempotency key it holds can also be
        // written into the body below.
        val auth = executor.newRequestAuth(true, idempotencyKey)
        val response =
            executor.httpClient.request {
                url(scheduledTaskRoute(sessionId, scheduledTaskId))
                method = HttpMethod.Patch
                executor.applyAuth(this, auth)
                with(executor) {
                    // Inside with(executor), this refers to the executor, so this@request is
                    // needed to hand the request builder to applyIfMatch.
                    applyIfMatch(this@request, expectedRevision)
                }
                contentType(ContentType.Application.Json)
                // A clientContext supplied by the caller is kept as it is. Only a null one is
                // replaced, using auth.idempotencyKey rather than the raw argument, so a null
                // idempotencyKey still gets whatever key newRequestAuth stored in auth.
                setBody(request.copy(clientContext = request.clientContext ?: TaskClientContextDto(idempotencyKey = auth.idempotencyKey)))
            }
        // 412: the revision no longer matches; the body carries the current server copy.
        if (response.status.value == HTTP_PRECONDITION_FAILED) {
            // On this path the token note and the decode of the server's current copy run without
            // requireSuccess, and a body that fails to decode still goes to malformedApiResponse.
            executor.noteAcceptedToken(response)
            val current =
                try {
                    response.body<GetScheduledTaskResponseDto>()
                } catch (e: JsonConvertException) {
                    malformedApiResponse()
                } catch (e: SerializationException) {
                    malformedApiResponse()
                }
            return VersionedWriteResult.ChangedElsewhere(current)
        }
        // Only statuses other than 412 reach this check, so Saved never wraps a conflict reply.
        executor.requireSuccess(response)
        val saved =
            try {
                response.body<UpdateScheduledTaskResponseDto>()
            } catch (e: JsonConvertException) {
                malformedApiResponse()
            } catch (e: SerializationException) {
                malformedApiResponse()
            }
        return VersionedWriteResult.Saved(saved)
    }

    override suspend fun controlScheduledTask(
        sessionId: String,
        scheduledTaskId: String,
        request: ScheduledTaskControlRequestDto,
        idempotencyKey: String?,
    ): ScheduledTaskControlResponseDto {
        val auth = executor.newRequestAuth(true, idempotencyKey)
        val response =
            executor.httpClient.request {
                // Control and runs use the same task route with one extra last segment, "control"
                // or "runs".
                url(scheduledTaskRoute(sessionId, scheduledTaskId, "control"))
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
                contentType(ContentType.Application.Json)
                // Same clientContext default as the update: a context supplied by the caller takes
                // precedence over the key held in auth.
                setBody(request.copy(clientContext = request.clientContext ?: TaskClientContextDto(idempotencyKey = auth.idempotencyKey)))
            }
        executor.requireSuccess(response)
        return try {
            response.body<ScheduledTaskControlResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun listScheduledTaskRuns(
        sessionId: String,
        scheduledTaskId: String,
    ): ListScheduledTaskRunsResponseDto {
        val auth = executor.newRequestAuth(false)
        val response =
            executor.httpClient.request {
                url(scheduledTaskRoute(sessionId, scheduledTaskId, "runs"))
                method = HttpMethod.Get
                executor.applyAuth(this, auth)
            }
        executor.requireSuccess(response)
        return try {
            response.body<ListScheduledTaskRunsResponseDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
