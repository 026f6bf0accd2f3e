package space.pritezo.desktop

import java.time.Instant

private val IDENTIFIER_PREFIXES = arrayOf(
    "account_",
    "action_",
    "effect_",
    "message_",
    "request_",
    "session_",
    "thread_",
    "turn_",
    "user_",
)

private const val DIAGNOSTIC_OPAQUE_IDENTIFIER_MIN_LENGTH = 24

/**
 * Drops the query string, then masks each segment; empty segments stay, so slashes are preserved.
 * Example: "/users/user_42?x=1" becomes "/users/:id".
 */
internal fun desktopDiagnosticPath(path: String): String =
    path.substringBefore('?')
        .split('/')
        .joinToString(separator = "/") { segment -> desktopDiagnosticPathSegment(segment) }

internal fun desktopDiagnosticClipboardText(entries: List<DesktopDiagnosticEntry>): String {
    val eventCount = entries.sumOf { it.occurrences }
    return buildString {
        appendLine("Vxbe Dev diagnostics")
        // No newline here; each entry starts with its own, so the text never ends with a newline.
        append("$eventCount events in ${entries.size} ${if (entries.size == 1) "grouped entry" else "grouped entries"}")
        entries.forEach { entry ->
            val fingerprint = entry.fingerprint
            appendLine()
            append("${Instant.ofEpochMilli(entry.lastSeenAtEpochMillis)} ${fingerprint.severity.name.uppercase()} ${fingerprint.source}.${fingerprint.event}")
            if (entry.occurrences > 1) {
                append(" x")
                append(entry.occurrences)
            }
            fingerprint.detail?.let { detail ->
                append(" ")
                append(detail)
            }
        }
    }
}

// Masks path segments that look like identifiers so diagnostics don't carry them.
private fun desktopDiagnosticPathSegment(segment: String): String =
    when {
        segment.isEmpty() -> ""
        IDENTIFIER_PREFIXES.any { prefix -> segment.startsWith(prefix, ignoreCase = true) } -> ":id"
        // Opaque tokens need 24+ characters, at least one digit, and only letters, digits, '_' or
        // '-'. A long all-letter segment is kept.
        segment.length >= DIAGNOSTIC_OPAQUE_IDENTIFIER_MIN_LENGTH &&
            segment.any { character -> character.isDigit() } &&
            segment.all { character -> character.isLetterOrDigit() || character in "_-" } -> ":id"
        else -> segment
    }

internal fun desktopDiagnosticThrowableCode(throwable: Throwable): String =
    throwable::class.simpleName?.takeIf { it.isNotBlank() } ?: "UnknownThrowable"
