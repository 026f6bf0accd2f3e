/*
 * Shared constants and response building for the loopback HTTP channel that receives forwarded
 * deep links.
 */
package space.pritezo.desktop

import kotlin.text.Charsets

const val DESKTOP_DEEP_LINK_TOKEN_HEADER = "X-Vxbe-Deeplink-Token"

internal const val DESKTOP_DEEP_LINK_PATH = "/deeplink"

internal const val DEEP_LINK_BODY_BYTE_LIMIT = 8192
internal const val DEEP_LINK_HEADER_LINE_BYTE_LIMIT = 4096
internal const val DEEP_LINK_HEADER_COUNT_LIMIT = 32
internal const val DEEP_LINK_REQUEST_LINE_PART_COUNT = 3
private const val MINIMUM_DEEP_LINK_HEADER_NAME_LENGTH = 1
/**
 * These timeouts match the 400 ms and 750 ms values hard-coded in the forwarder script.
 */
internal const val DEEP_LINK_CONNECT_TIMEOUT_MILLISECONDS = 400
internal const val DEEP_LINK_READ_TIMEOUT_MILLISECONDS = 750
internal const val DEEP_LINK_REQUEST_TIMEOUT_STATUS = 408

private const val HTTP_LINE_ENDING = "\r\n"

/**
 * Builds a complete HTTP/1.1 response with an empty body and Connection: close. A status without a
 * listed reason keeps its number but gets the Internal Server Error reason, so 500 yields
 * "HTTP/1.1 500 Internal Server Error".
 */
internal fun deepLinkResponse(status: Int): ByteArray {
    val reason = when (status) {
        204 -> "No Content"
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        408 -> "Request Timeout"
        else -> "Internal Server Error"
    }
    return buildString {
        append("HTTP/1.1 ").append(status).append(' ').append(reason).append(HTTP_LINE_ENDING)
        append("Content-Length: 0").append(HTTP_LINE_ENDING)
        append("Connection: close").append(HTTP_LINE_ENDING)
        append(HTTP_LINE_ENDING)
    }.toByteArray(Charsets.US_ASCII)
}
