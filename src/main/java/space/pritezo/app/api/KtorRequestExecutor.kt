package space.pritezo.app.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.JsonConvertException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * HTTP plumbing shared by the API clients: it puts the bearer token and the
 * `X-Client-Request-Id` / `Idempotency-Key` / `X-Agent-Client-Platform` headers
 * onto a Ktor [HttpRequestBuilder], turns any non-2xx HTTP response into an
 * [ApiError], and reports the credential's fate to the [AuthTokenProvider] --
 * `tokenAccepted` on a success carrying a bearer credential, `tokenRefused` on a
 * 401 carrying one.
 */
class KtorRequestExecutor(
    baseUrl: String,
    private val tokenProvider: AuthTokenProvider,
    /** The [HttpClient] requests are executed on. */
    val httpClient: HttpClient,
    private val requestIds: RequestMetadataProvider,
    private val clientPlatform: String = "desktop",
) {
    /** The configured base URL with any trailing slash stripped, so `root/v1/...` composes cleanly. */
    val root: String = baseUrl.trimEnd('/')

    /**
     * Resolves what a single request carries: the current credential, a fresh client
     * request id and -- only when [includeIdempotency] is set -- an idempotency key,
     * [idempotencyKey] if given, otherwise a freshly generated one.
     * Throws [NeedsSignInException] when there is no current token.
     */
    suspend fun newRequestAuth(
        includeIdempotency: Boolean,
        idempotencyKey: String? = null,
    ): RequestAuth {
        // Signing-in is checked first, so no request id or idempotency key is generated when there
        // is no token.
        val token = tokenProvider.currentToken() ?: throw NeedsSignInException()
        return RequestAuth(
            token = token,
            clientRequestId = requestIds.nextClientRequestId(),
            idempotencyKey = if (includeIdempotency) idempotencyKey ?: requestIds.nextIdempotencyKey() else null,
        )
    }

    /** Applies [auth] and the client platform header onto [builder]. */
    fun applyAuth(
        builder: HttpRequestBuilder,
        auth: RequestAuth,
    ) {
        builder.bearerAuth(auth.token)
        builder.header("X-Client-Request-Id", auth.clientRequestId)
        builder.header("X-Agent-Client-Platform", clientPlatform)
        // Without a key, no Idempotency-Key header is sent at all.
        auth.idempotencyKey?.let { builder.header("Idempotency-Key", it) }
    }

    /** Sets the `If-Match` entity-tag for a version-checked write's matching target [revision]. */
    fun applyIfMatch(
        builder: HttpRequestBuilder,
        revision: String,
    ) {
        builder.header("If-Match", entityTagFor(revision))
    }

    /**
     * Maps a version-checked write's raw [HttpResponse] onto [VersionedWriteResult]:
     * - `412` -> [VersionedWriteResult.ChangedElsewhere] carrying the body decoded as [CurrentBody];
     * - anything else goes through [decodeBody] as [SavedBody] -> [VersionedWriteResult.Saved].
     */
    suspend inline fun <reified SavedBody : Any, reified CurrentBody : Any> decodeVersionedWrite(
        response: HttpResponse,
    ): VersionedWriteResult<SavedBody, CurrentBody> {
        // Every status except 412, including other errors, goes through decodeBody, which throws
        // the mapped ApiError.
        return when (response.status.value) {
            412 -> {
                // A 412 never reaches requireSuccess, so the credential is noted as accepted here;
                // the server authenticated the request before rejecting its revision.
                noteAcceptedToken(response)
                val current =
                    try {
                        response.body<CurrentBody>()
                    } catch (exception: JsonConvertException) {
                        // A 412 whose body cannot be decoded is reported as a malformed response,
                        // not as a conflict.
                        malformedApiResponse()
                    } catch (exception: SerializationException) {
                        malformedApiResponse()
                    }
                VersionedWriteResult.ChangedElsewhere(current)
            }
            else ->
                VersionedWriteResult.Saved(decodeBody<SavedBody>(response))
        }
    }

    /** Throws the mapped [ApiError] for any non-2xx response, notes the accepted token, else returns. */
    @PublishedApi
    internal suspend fun requireSuccess(response: HttpResponse) {
        // 1xx and 3xx statuses fail here too; only 200-299 counts as success.
        if (response.status.value !in HTTP_SUCCESS_STATUS_MIN..HTTP_SUCCESS_STATUS_MAX) throw toApiError(response)
        noteAcceptedToken(response)
    }

    /**
     * Requires a 2xx [response] and decodes its body into [T]; a body that cannot be
     * converted or deserialized is reported through [malformedApiResponse].
     */
    @Suppress("TooGenericExceptionCaught")
    suspend inline fun <reified T> decodeBody(response: HttpResponse): T {
        requireSuccess(response)
        return try {
            response.body()
        } catch (exception: JsonConvertException) {
            malformedApiResponse()
        } catch (exception: SerializationException) {
            malformedApiResponse()
        }
    }

    /**
     * Encodes [value] as a single path segment by escaping only what would otherwise change the
     * request target's shape -- `%`, `/`, `?` and `#` -- and leaving every other character untouched.
     */
    fun pathSegment(value: String): String =
        value
            .replace("%", "%25")
            .replace("/", "%2F")
            .replace("?", "%3F")
            .replace("#", "%23")

    /** `/` followed by the escaped [value], or an empty string when [value] is null. */
    fun optionalPathSegment(value: String?): String = value?.let { "/${pathSegment(it)}" } ?: ""

    /** [AuthTokenProvider.tokenAccepted] on every success carrying a bearer credential. */
    @PublishedApi
    internal fun noteAcceptedToken(response: HttpResponse) {
        bearerTokenOf(response)?.let { tokenProvider.tokenAccepted(it) }
    }

    /** The bearer token this [response]'s request actually carried, or null if it carried none. */
    private fun bearerTokenOf(response: HttpResponse): String? {
        // The verdict is tied to the header the request actually sent, not to
        // tokenProvider.currentToken(), so a token that changed mid-flight is never accepted or
        // refused by mistake.
        val header = response.request.headers["Authorization"] ?: return null
        if (!header.startsWith(BEARER_PREFIX)) return null
        // A "Bearer " header with a blank token counts as no credential, so a blank string is
        // never reported to the provider.
        return header.removePrefix(BEARER_PREFIX).ifBlank { null }
    }

    /**
     * Maps a non-2xx [response] onto [ApiError]. A 401 also reports the bearer token the
     * request carried, if any, as refused.
     */
    @PublishedApi
    internal suspend fun toApiError(response: HttpResponse): ApiError {
        // An unreadable error envelope falls back to the raw body text; cancellation is rethrown.
        val error =
            try {
                response.body<ApiErrorResponseDto>().error
            } catch (cause: CancellationException) {
                // Catching Exception below would otherwise swallow coroutine cancellation raised
                // while the body is read, and the caller would carry on as if cancellation never
                // happened.
                throw cause
            } catch (cause: Exception) {
                null
            }
        // An unreadable envelope is replaced by the raw body text, and an empty body by "Request
        // failed."; an envelope whose message is empty stays empty.
        val message = error?.message ?: response.bodyAsText().ifBlank { "Request failed." }
        return when (response.status) {
            HttpStatusCode.Unauthorized -> {
                // Only a 401 that actually carried a bearer credential refuses it.
                bearerTokenOf(response)?.let { tokenProvider.tokenRefused(it) }
                ApiError.AuthRequired()
            }
            HttpStatusCode.Forbidden ->
                if (error?.code == "upgrade_required") ApiError.UpgradeRequired(message) else ApiError.AuthRequired()
            HttpStatusCode.TooManyRequests -> ApiError.LimitReached(message)
            HttpStatusCode.BadRequest -> ApiError.ValidationRejected(message)
            // An oversized payload (413) is reported as a validation rejection, like 400 and 422.
            HttpStatusCode.PayloadTooLarge -> ApiError.ValidationRejected(message)
            HttpStatusCode.NotFound -> ApiError.NotFound(message)
            HttpStatusCode.Conflict -> ApiError.StaleOrConflict(message)
            HttpStatusCode.UnprocessableEntity -> ApiError.ValidationRejected(message)
            HttpStatusCode.ServiceUnavailable, HttpStatusCode.GatewayTimeout ->
                ApiError.TemporaryFailure(message.ifBlank { "Something went wrong on VXBE's end. Try again." })
            else ->
                if (response.status.value in HTTP_SERVER_ERROR_STATUS_MIN..HTTP_SERVER_ERROR_STATUS_MAX) {
                    // This fallback only applies when the envelope supplied an empty message; the
                    // raw-text path above is never blank.
                    ApiError.TemporaryFailure(message.ifBlank { "Something went wrong on VXBE's end. Try again." })
                } else {
                    ApiError.Unexpected(message)
                }
        }
    }
}

internal const val HTTP_SUCCESS_STATUS_MIN: Int = 200
internal const val HTTP_SUCCESS_STATUS_MAX: Int = 299
private const val HTTP_SERVER_ERROR_STATUS_MIN: Int = 500
private const val HTTP_SERVER_ERROR_STATUS_MAX: Int = 599
private const val BEARER_PREFIX: String = "Bearer "

/**
 * Returns Nothing, so callers can write `?: malformedApiResponse()`; PublishedApi lets public
 * inline functions call it.
 */
@PublishedApi
@Suppress("ThrowsCount")
internal fun malformedApiResponse(): Nothing = throw ApiError.MalformedResponse()
