/*
 * Provides shared HTTP helpers for capability clients built on a KtorRequestExecutor. Each request
 * method gets fresh auth from newRequestAuth(false), applies it, sends the request, and calls
 * requireSuccess before reading any body. The image download and the playback-copy stream use the
 * file-transfer timeout. The stream is consumed inside statement.execute and its length is checked
 * against the declared length. Route builders start from root, and session-scoped ones go through
 * sessionRoute.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

abstract class KtorCapabilityTransport(
    protected val executor: KtorRequestExecutor,
) {
    /**
     * Read once from the executor at construction, and used as the prefix of every route built
     * below.
     */
    protected val root: String = executor.root

    protected suspend fun getDerivedImageBytes(route: String): ByteArray {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(route) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            fileTransferTimeout()
        }
        executor.requireSuccess(response)
        return response.body()
    }

    /**
     * The status is checked before decoding, so error responses never reach the JSON step. Decode
     * failures from either Ktor or kotlinx serialization become malformedApiResponse(), and any
     * other exception propagates.
     */
    protected suspend fun requestVideoPlaybackCopyStatus(route: String): VideoPlaybackCopyStatusDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(route) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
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

    protected suspend fun streamVideoPlaybackCopyBytes(route: String, writeChunk: suspend (ByteArray, Int) -> Unit) {
        val auth = executor.newRequestAuth(false)
        val statement = executor.httpClient.prepareRequest(route) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            fileTransferTimeout()
        }
        // The response only stays open for this lambda, so the body channel must be fully read
        // here rather than returned.
        statement.execute { response ->
            executor.requireSuccess(response)
            val contentLength = declaredPlaybackCopyLength(response)
            val channel = response.bodyAsChannel()
            // The count it returns is compared with the length the server declared.
            val streamedLength = streamPlaybackCopyWithin(channel, contentLength, writeChunk)
            // A short or overlong body means the transfer was cut off or corrupted.
            if (streamedLength != contentLength) {
                throw ApiError.NetworkFailure()
            }
        }
    }

    /**
     * A null suffix adds nothing, so sessionRoute(id) is $root/api/sessions/<segment>. The id
     * passes through pathSegment, while the suffix is appended as given.
     */
    protected fun sessionRoute(sessionId: String, suffix: String? = null): String =
        "$root/api/sessions/${executor.pathSegment(sessionId)}${suffix?.let { "/$it" } ?: ""}"

    protected fun visualArtifactRoute(
        sessionId: String,
        visualArtifactId: String? = null,
        suffix: String? = null,
    ): String =
        sessionRoute(sessionId, "visual-artifacts${executor.optionalPathSegment(visualArtifactId)}${suffix?.let { "/$it" } ?: ""}")

    protected fun sessionAttachmentRoute(
        sessionId: String,
        sessionAttachmentId: String? = null,
        suffix: String? = null,
    ): String =
        sessionRoute(sessionId, "attachments${executor.optionalPathSegment(sessionAttachmentId)}${suffix?.let { "/$it" } ?: ""}")

    /**
     * With a null id the path is artifacts/editable. Otherwise the id segment goes between
     * artifacts and editable.
     */
    protected fun editableArtifactRoute(sessionId: String, artifactId: String? = null): String {
        val artifactPath = executor.optionalPathSegment(artifactId)
        return if (artifactId == null) {
            sessionRoute(sessionId, "artifacts/editable")
        } else {
            sessionRoute(sessionId, "artifacts${artifactPath}/editable")
        }
    }

    protected fun accountSkillRoute(skillSlug: String? = null, suffix: String? = null): String =
        "$root/api/skills${executor.optionalPathSegment(skillSlug)}${suffix?.let { "/$it" } ?: ""}"

    /**
     * With no sessionId, tasks sit directly under $root/api. With one, the same tasks suffix is
     * nested under that session's route.
     */
    protected fun scheduledTaskRoute(
        sessionId: String? = null,
        scheduledTaskId: String? = null,
        suffix: String? = null,
    ): String {
        val scheduledTasksSuffix = "scheduled-tasks${executor.optionalPathSegment(scheduledTaskId)}${suffix?.let { "/$it" } ?: ""}"
        return if (sessionId != null) {
            sessionRoute(sessionId, scheduledTasksSuffix)
        } else {
            "$root/api/${scheduledTasksSuffix}"
        }
    }
}
