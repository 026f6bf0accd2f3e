/*
 * Builds the desktop app's shared Ktor CIO client with JSON, WebSocket pings, a user agent and
 * timeouts. When a sink is given, it also wraps each send so that responses and I/O failures reach
 * diagnostics and a failure-telemetry bridge. The bridge later calls
 * desktopApiFailureTelemetryPayload. That function drops non-API and telemetry-upload paths, then
 * maps the normalized path to an operation group and the status to a failure code.
 */
package space.pritezo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.telemetry.DesktopApiFailureTelemetryPayloadDto

private const val HTTP_BAD_REQUEST_STATUS = 400
private const val HTTP_UNAUTHORIZED_STATUS = 401
private const val HTTP_FORBIDDEN_STATUS = 403
private const val HTTP_NOT_FOUND_STATUS = 404
private const val HTTP_CONFLICT_STATUS = 409
private const val HTTP_CONTENT_TOO_LARGE_STATUS = 413
private const val HTTP_TOO_MANY_REQUESTS_STATUS = 429
private const val DESKTOP_HTTP_REQUEST_TIMEOUT_MILLIS = 30_000L
private const val DESKTOP_HTTP_CONNECT_TIMEOUT_MILLIS = 15_000L
const val DESKTOP_HTTP_SOCKET_TIMEOUT_MILLIS = 30_000L
const val DESKTOP_WEBSOCKET_PING_INTERVAL_MILLIS = 20_000L
private const val PRODUCT_TELEMETRY_PATH = "/api/product-telemetry/v1/batches"

/**
 * A blank version falls back to "dev", so "" gives "VXBE-Desktop/dev".
 */
fun desktopHttpUserAgent(appVersion: String): String =
    "VXBE-Desktop/${appVersion.ifBlank { "dev" }}"

fun createDesktopHttpClient(
    userAgent: String,
    diagnostics: DesktopDeveloperDiagnostics? = null,
    failureTelemetry: DesktopHttpFailureTelemetryBridge? = null,
): HttpClient {
    val client = HttpClient(CIO) {
        // Non-2xx responses return normally instead of throwing, so the interceptor below sees
        // their status codes and callers inspect them themselves.
        expectSuccess = false
        install(ContentNegotiation) {
            json(VxbeClientJson.json)
        }
        install(WebSockets) {
            pingIntervalMillis = DESKTOP_WEBSOCKET_PING_INTERVAL_MILLIS
        }
        install(UserAgent) {
            agent = userAgent
        }
        install(HttpTimeout) {
            requestTimeoutMillis = DESKTOP_HTTP_REQUEST_TIMEOUT_MILLIS
            connectTimeoutMillis = DESKTOP_HTTP_CONNECT_TIMEOUT_MILLIS
            socketTimeoutMillis = DESKTOP_HTTP_SOCKET_TIMEOUT_MILLIS
        }
    }
    // The interceptor is installed only when at least one sink exists; every status is forwarded,
    // and filtering is left to each sink.
    if (diagnostics != null || failureTelemetry != null) {
        client.plugin(HttpSend).intercept { request ->
            val method = request.method.value
            // The encoded path excludes the query string, so query values never reach the sinks.
            val path = request.url.build().encodedPath
            try {
                val call = execute(request)
                diagnostics?.recordHttpResponse(
                    method = method,
                    path = path,
                    statusCode = call.response.status.value,
                )
                failureTelemetry?.recordHttpResponse(
                    method = method,
                    path = path,
                    statusCode = call.response.status.value,
                )
                call
            } catch (ioException: IOException) {
                diagnostics?.recordHttpFailure(method, path, ioException)
                failureTelemetry?.recordHttpFailure(method, path)
                throw ioException
            }
        }
    }
    return client
}

fun desktopApiFailureTelemetryPayload(
    method: String,
    path: String,
    statusCode: Int?,
): DesktopApiFailureTelemetryPayloadDto? {
    val normalizedPath = desktopDiagnosticPath(path)
    // Excluding the batch upload path keeps a failing telemetry upload from producing more
    // telemetry.
    if (!normalizedPath.startsWith("/api/") || normalizedPath == PRODUCT_TELEMETRY_PATH) {
        return null
    }
    return DesktopApiFailureTelemetryPayloadDto(
        operation = desktopApiFailureOperation(method = method, path = normalizedPath),
        failureCode = desktopApiFailureCode(statusCode),
        statusCode = statusCode,
    )
}

private fun desktopApiFailureOperation(method: String, path: String): String =
    when {
        method == "POST" && path == "/api/sessions/:id/messages" -> "conversation"
        path.startsWith("/api/sessions/") -> "conversation"
        path == "/api/sessions" -> "session_catalog"
        path == "/api/capability-preferences" -> "capability_preferences"
        path.startsWith("/api/connected-") -> "connected_accounts"
        path.startsWith("/api/billing/") -> "billing"
        path.startsWith("/api/scheduled-") || path.startsWith("/api/schedules") -> "scheduled_work"
        path.startsWith("/api/thread-media") || path.startsWith("/api/attachments") -> "media"
        path == "/api/me" || path == "/api/buddy" || path.startsWith("/api/account/") -> "account"
        else -> "other"
    }

private fun desktopApiFailureCode(statusCode: Int?): String =
    when (statusCode) {
        null -> "transport_error"
        HTTP_BAD_REQUEST_STATUS,
        HTTP_CONTENT_TOO_LARGE_STATUS,
            -> "bad_request"
        HTTP_UNAUTHORIZED_STATUS -> "unauthorized"
        HTTP_FORBIDDEN_STATUS -> "forbidden"
        HTTP_NOT_FOUND_STATUS -> "not_found"
        HTTP_CONFLICT_STATUS -> "conflict"
        HTTP_TOO_MANY_REQUESTS_STATUS -> "rate_limited"
        else -> "server_error"
    }
