/*
 * Keeps developer diagnostic events in an in-memory list with a size cap, exposed as a StateFlow,
 * and merges identical events into one counted entry. The UI, auth, live and HTTP helpers all call
 * record. record builds a fingerprint and moves the matching entry to the front of the list. HTTP
 * paths are masked before they become part of an event name. The clipboard formatter turns a list
 * of entries into plain text.
 */
package space.pritezo.desktop

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A segment that starts with any of these, ignoring case, is masked as ":id" whatever its length.
 */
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

/**
 * A segment without a prefix is masked only when it is at least this long, contains a digit and
 * holds nothing but letters, digits, '_' or '-'.
 */
private const val DIAGNOSTIC_OPAQUE_IDENTIFIER_MIN_LENGTH = 24

/**
 * Drops the query string, then masks each segment between slashes, e.g. "/v1/thread_ab/items?x=1"
 * becomes "/v1/:id/items".
 */
internal fun desktopDiagnosticPath(path: String): String =
    path.substringBefore('?')
        .split('/')
        .joinToString(separator = "/") { segment -> desktopDiagnosticPathSegment(segment) }

internal fun desktopDiagnosticClipboardText(entries: List<DesktopDiagnosticEntry>): String {
    // Sums occurrences, so two entries seen 3 times and once give "4 events in 2 grouped entries".
    val eventCount = entries.sumOf { it.occurrences }
    return buildString {
        appendLine("Vxbe Dev diagnostics")
        append("$eventCount events in ${entries.size} ${if (entries.size == 1) "grouped entry" else "grouped entries"}")
        entries.forEach { entry ->
            val fingerprint = entry.fingerprint
            // The newline is written before each entry, so the text never ends with a newline.
            appendLine()
            // Uses the latest sighting, printed by Instant.toString in ISO-8601 UTC form.
            append("${Instant.ofEpochMilli(entry.lastSeenAtEpochMillis)} ${fingerprint.severity.name.uppercase()} ${fingerprint.source}.${fingerprint.event}")
            // Only repeated events get a suffix, such as " x3".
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
        // Empty segments are kept so that joining restores leading and doubled slashes.
        segment.isEmpty() -> ""
        IDENTIFIER_PREFIXES.any { prefix -> segment.startsWith(prefix, ignoreCase = true) } -> ":id"
        // For example, a 24-character alphanumeric token containing a digit is masked, while
        // all-letter segments stay visible.
        segment.length >= DIAGNOSTIC_OPAQUE_IDENTIFIER_MIN_LENGTH &&
            segment.any { character -> character.isDigit() } &&
            segment.all { character -> character.isLetterOrDigit() || character in "_-" } -> ":id"
        else -> segment
    }

/**
 * Reports only the class name, not the message; anonymous classes have no simple name and get the
 * fallback.
 */
internal fun desktopDiagnosticThrowableCode(throwable: Throwable): String =
    throwable::class.simpleName?.takeIf { it.isNotBlank() } ?: "UnknownThrowable"

private const val DESKTOP_DIAGNOSTIC_MAX_ENTRIES = 200

/**
 * In-memory event log for the developer tools surface. Equal events (same source, event, severity
 * and detail) are grouped into one entry that counts its occurrences; the newest entry comes first
 * and only the latest [DESKTOP_DIAGNOSTIC_MAX_ENTRIES] are kept. A disabled instance records
 * nothing.
 */
class DesktopDeveloperDiagnostics(
    private val enabled: Boolean,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Each change replaces the whole list, so collectors receive whole snapshots.
     */
    private val mutableEntries = MutableStateFlow<List<DesktopDiagnosticEntry>>(emptyList())

    internal val entries: StateFlow<List<DesktopDiagnosticEntry>> = mutableEntries.asStateFlow()

    fun clear() {
        mutableEntries.value = emptyList()
    }

    fun record(
        source: String,
        event: String,
        severity: DesktopDiagnosticSeverity = DesktopDiagnosticSeverity.Info,
        detail: String? = null,
        environment: String? = null,
        stateName: String? = null,
    ) {
        // A disabled instance returns before reading the clock or touching state.
        if (!enabled) return
        // Joins the parts that are present with spaces, e.g. detail "x" and state "Idle" give "x
        // state=Idle". When no part is present the result is null, not an empty string.
        val fullDetail = listOfNotNull(
            detail,
            environment?.let { "environment=$it" },
            stateName?.let { "state=$it" },
        ).joinToString(" ").ifEmpty { null }
        val fingerprint = DesktopDiagnosticFingerprint(source, event, severity, fullDetail)
        val at = now()
        // update retries with compare-and-set, so this lambda can run more than once under
        // contention and must stay free of side effects.
        mutableEntries.update { current ->
            val existing = current.firstOrNull { it.fingerprint == fingerprint }
            // A repeat keeps its first-seen time and adds one to the count. A new fingerprint
            // starts at 1, with first and last time both set to at.
            val entry = existing?.copy(lastSeenAtEpochMillis = at, occurrences = existing.occurrences + 1)
                ?: DesktopDiagnosticEntry(fingerprint, at, at)
            (listOf(entry) + current.filter { it.fingerprint != fingerprint })
                .take(DESKTOP_DIAGNOSTIC_MAX_ENTRIES)
        }
    }

    fun recordUiEvent(event: String, severity: DesktopDiagnosticSeverity = DesktopDiagnosticSeverity.Info) {
        record("ui", event, severity)
    }

    fun recordAuthState(state: DesktopAuthState) {
        // Only the class name of the state is recorded, never its contents.
        record("auth", "state_changed", stateName = state::class.simpleName ?: "UnknownState")
    }

    fun recordLiveEvent(event: String, severity: DesktopDiagnosticSeverity = DesktopDiagnosticSeverity.Info) {
        record("live", event, severity)
    }

    /** Paths are masked with [desktopDiagnosticPath]; 4xx are warnings and 5xx errors. */
    fun recordHttpResponse(method: String, path: String, statusCode: Int) {
        // The 500 check must come first, because 5xx codes also pass >= 400; codes below 400 count
        // as Info.
        val severity = when {
            statusCode >= 500 -> DesktopDiagnosticSeverity.Error
            statusCode >= 400 -> DesktopDiagnosticSeverity.Warning
            else -> DesktopDiagnosticSeverity.Info
        }
        // The status goes into detail, so one route with different statuses forms separate
        // entries.
        record("http", "$method ${desktopDiagnosticPath(path)}", severity, "status=$statusCode")
    }

    /**
     * The exception class in detail groups failures per route and exception type.
     */
    fun recordHttpFailure(method: String, path: String, failure: IOException) {
        record(
            "http",
            "$method ${desktopDiagnosticPath(path)}",
            DesktopDiagnosticSeverity.Error,
            desktopDiagnosticThrowableCode(failure),
        )
    }
}
