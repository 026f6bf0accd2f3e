package space.pritezo.desktop

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.VxbeClientJson

private const val SESSION_TOKEN_MISSING_ERROR = "session_token_missing"
private const val MILLISECONDS_PER_SECOND = 1_000L
private const val NANOSECONDS_PER_MILLISECOND = 1_000_000L
private const val SESSION_TOKEN_REFRESH_MARGIN_SECONDS = 30L
private const val SESSION_TOKEN_FALLBACK_LIFETIME_SECONDS = 45L
private const val HTTP_STATUS_UNAUTHORIZED = 401
private const val HTTP_STATUS_FORBIDDEN = 403
private const val HTTP_STATUS_REQUEST_TIMEOUT = 408
private const val HTTP_STATUS_SERVER_ERROR_MIN = 500
private const val HTTP_STATUS_SERVER_ERROR_MAX = 599
private const val AUTH_COMPLETE_STATUS = "complete"
private const val AUTH_NATIVE_PARAMETER = "_is_native"
private const val AUTH_TRUE_VALUE = "true"
private const val AUTH_ACTIVE_STATUS = "active"
private const val AUTH_SESSION_MISSING_ERROR = "session_missing"
private const val SESSION_REPLACED_ERROR = "session_replaced"
private const val AUTH_DEVICE_CREDENTIAL_MISSING_ERROR = "device_credential_missing"
private const val AUTH_PENDING_STATUS = "pending"
private const val UPDATE_HANDOFF_HOLD_ERROR = "update_handoff_in_progress"
private const val TOKEN_REFRESH_SESSION_CHANGED = "token_refresh_session_changed"

/**
 * Any non-2xx status throws before decoding. The Clerk error code is used when the body carries
 * one, and "http_<status>" otherwise. The long message is preferred over the short one.
 */
private suspend inline fun <reified T : Any> HttpResponse.decodeClerkEnvelope(): ClerkEnvelope<T> {
    if (!status.isSuccess()) {
        val error = clerkErrorDetail()
        throw DesktopAuthException(
            error?.code ?: "http_${status.value}",
            error?.longMessage ?: error?.message,
            status.value
        )
    }
    return try {
        body<ClerkEnvelope<T>>()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        throw DesktopAuthException("malformed_response")
    }
}

/**
 * A body that is not a Clerk error envelope yields null instead of throwing. Only the first listed
 * error is kept.
 */
internal suspend fun HttpResponse.clerkErrorDetail(): ClerkErrorDetail? {
    val bodyText = bodyAsText()
    val body = runCatching {
        VxbeClientJson.json.decodeFromString(ClerkErrorEnvelope.serializer(), bodyText)
    }.getOrNull()
    return body?.errors?.firstOrNull()
}

internal suspend fun HttpResponse.clerkErrorCode(): String? = if (status.isSuccess()) {
    null
} else {
    clerkErrorDetail()?.code
}

private suspend inline fun <reified T : Any> HttpResponse.decodeClerkResource(): T {
    if (!status.isSuccess()) {
        val error = clerkErrorDetail()
        throw DesktopAuthException(
            error?.code ?: "http_${status.value}",
            error?.longMessage ?: error?.message,
            status.value
        )
    }
    return try {
        body<T>()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        throw DesktopAuthException("malformed_response")
    }
}

/** Maps transient refresh failures to retryable API errors; TLS handshake failures pass through unchanged. */
internal fun tokenRefreshFailure(error: Exception): Exception {
    // SSLHandshakeException is a subclass of IOException, so it must be checked first or it would
    // become NetworkFailure.
    if (error is SSLHandshakeException) {
        return error
    }
    if (error is IOException) return ApiError.NetworkFailure()

    if (error is DesktopAuthException) {
        // Only 408 and 500..599 are retried; 401, 403 and other 4xx statuses pass through
        // unchanged.
        val retriesSameAuthority = error.httpStatus == HTTP_STATUS_REQUEST_TIMEOUT ||
                error.httpStatus in HTTP_STATUS_SERVER_ERROR_MIN..HTTP_STATUS_SERVER_ERROR_MAX
        val retriesHandoffHold = error.code == UPDATE_HANDOFF_HOLD_ERROR
        if (retriesSameAuthority || retriesHandoffHold) {
            return ApiError.TemporaryFailure()
        }
    }
    return error
}

/**
 * A null on either side, including both, is never the same session.
 */
internal fun StoredDesktopClerkCredential?.isSameSessionAs(
    other: StoredDesktopClerkCredential?
): Boolean = this != null && other != null &&
        clientId == other.clientId &&
        sessionId == other.sessionId

/**
 * For "Bearer a.b.c", segment b is URL-base64 decoded and its string "id" claim is returned. A
 * missing segment, a decode failure or a non-string id gives null.
 */
fun desktopDeviceTokenClientId(deviceToken: String): String? = runCatching {
    val credential = deviceToken.removePrefix("Bearer ")
    val payload = credential.split('.').getOrNull(1) ?: return@runCatching null
    VxbeClientJson.json.parseToJsonElement(
        String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)
    ).jsonObject["id"]
        ?.jsonPrimitive
        ?.takeIf(JsonPrimitive::isString)
        ?.content
}.getOrNull()

/**
 * Unlike desktopDeviceTokenClientId, this lets malformed base64 or JSON throw.
 */
internal fun decodeJwtLifetimeSeconds(token: String): Long? {
    val payload = token.split('.').getOrNull(1) ?: return null
    val claims = VxbeClientJson.json.parseToJsonElement(
        String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)
    ).jsonObject
    val expiresAt = claims["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
    val issuedAt = claims["iat"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
    // For exp 1060 and iat 1000 this gives 60. A zero or negative lifetime gives null.
    return (expiresAt - issuedAt).takeIf { it > 0 }
}
