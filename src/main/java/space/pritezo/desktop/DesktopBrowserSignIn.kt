/*
 * Handles the loopback HTTP request that a browser sends at the end of sign-in. It parses the
 * query, checks the method, path and state, and answers with a hardened HTML page. It then settles
 * the deferred with the authorization code or with a denial. randomValue supplies URL-safe random
 * strings.
 */
package space.pritezo.desktop

import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred

private const val PKCE_RANDOM_BYTES = 32

fun completeCallback(
    exchange: HttpExchange,
    expectedState: String,
    code: CompletableDeferred<String>,
) {
    exchange.use {
        val parameters = callbackParameters(exchange.requestURI)
        // The state must appear exactly once and match, because a repeated parameter makes
        // singleOrNull return null. Once the deferred has completed, any later callback is
        // rejected.
        val isPrimaryGetCallback = exchange.requestMethod == "GET" &&
            exchange.requestURI.path == BROWSER_CALLBACK_PATH &&
            parameters["state"]?.singleOrNull() == expectedState &&
            !code.isCompleted
        val authorizationCode = parameters["code"]?.singleOrNull()?.takeIf(String::isNotBlank)
        val denied = parameters["error"]?.singleOrNull() != null
        // Exactly one of a code or an error must be present.
        val isValid = isPrimaryGetCallback && (authorizationCode != null) != denied
        try {
            // For ?state=s&code=abc the page is ContinueInApp with status 200. Adding &error=x, or
            // sending neither code nor error, makes it Invalid with status 400.
            val page = when {
                !isValid -> DesktopBrowserCallbackOutcome.Invalid
                denied -> DesktopBrowserCallbackOutcome.Denied
                else -> DesktopBrowserCallbackOutcome.ContinueInApp
            }.let { desktopBrowserCallbackPage(it).toByteArray(Charsets.UTF_8) }
            exchange.responseHeaders.apply {
                set("Content-Type", "text/html; charset=utf-8")
                set("Cache-Control", "no-store")
                set("Referrer-Policy", "no-referrer")
                set("X-Content-Type-Options", "nosniff")
                set(
                    "Content-Security-Policy",
                    "default-src 'none'; img-src data:; font-src data:; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'",
                )
            }
            exchange.sendResponseHeaders(if (isValid) 200 else 400, page.size.toLong())
            exchange.responseBody.use { body -> body.write(page) }
        } finally {
            // This runs in finally so the waiting side is settled even if writing the response
            // throws. An invalid request leaves the deferred untouched.
            if (isValid) {
                if (authorizationCode != null) code.complete(authorizationCode)
                else code.completeExceptionally(IllegalStateException("browser_sign_in_denied"))
            }
        }
    }
}

private fun callbackParameters(uri: URI): Map<String, List<String>> =
    try {
        // A missing query becomes an empty string, and its single empty item is dropped like any
        // other item without '='. Keys are not decoded, and repeated keys collect into one list.
        uri.rawQuery.orEmpty().split('&').mapNotNull { item ->
            val fields = item.split('=', limit = 2)
            if (fields.size != 2) null
            else fields[0] to URLDecoder.decode(fields[1], Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })
    } catch (e: IllegalArgumentException) {
        emptyMap()
    }

internal fun randomValue(): String {
    val bytes = ByteArray(PKCE_RANDOM_BYTES)
    SecureRandom().nextBytes(bytes)
    // The 32 random bytes encode to 43 URL-safe characters with no padding.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
