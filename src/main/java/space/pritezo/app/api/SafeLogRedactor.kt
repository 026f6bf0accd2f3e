/*
 * Masks credentials, request header values, user text and prefixed identifiers in a log message by
 * applying regex replacements in sequence, each on the previous result. The Authorization header
 * runs before the bare Bearer pattern, so the whole header collapses to one marker.
 */
package space.pritezo.app.api

import kotlin.text.Regex

object SafeLogRedactor {
    private val bearerRegex = Regex("Bearer\\s+[^\\s]+")
    private val authorizationRegex = Regex("Authorization:\\s*Bearer\\s+[^\\s,]+")
    private val idempotencyRegex = Regex("Idempotency-Key:\\s*[^\\s,]+")
    private val clientRequestRegex = Regex("X-Client-Request-Id:\\s*[^\\s,]+")
    private val sensitiveValueRegex = Regex("(token|actionNonce|connectSessionToken)=([^\\s,}]+)")
    private val userTextRegex = Regex("userText=([^\\n]+)")
    private val sessionLikeRegex = Regex("(session|route|nonce|token)_[A-Za-z0-9._-]+")

    fun redact(message: String): String {
        var redacted = message
        redacted = authorizationRegex.replace(redacted, "Authorization: <redacted>")
        redacted = bearerRegex.replace(redacted, "Bearer <redacted>")
        redacted = idempotencyRegex.replace(redacted, "Idempotency-Key: <redacted>")
        redacted = clientRequestRegex.replace(redacted, "X-Client-Request-Id: <redacted>")
        // The captured key is kept via $1, so "token=abc," becomes "token=<redacted>,".
        redacted = sensitiveValueRegex.replace(redacted, "$1=<redacted>")
        // Masks everything after userText= up to the line break.
        redacted = userTextRegex.replace(redacted, "userText=<redacted>")
        // Runs last and drops the prefix too, so "session_ab12" becomes "<redacted>".
        redacted = sessionLikeRegex.replace(redacted, "<redacted>")
        return redacted
    }
}
