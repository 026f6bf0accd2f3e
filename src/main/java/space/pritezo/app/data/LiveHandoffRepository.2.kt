package space.pritezo.app.data

import io.ktor.http.URLProtocol
import io.ktor.http.Url
import kotlin.time.Instant
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.dto.LiveHandoffViewGrantDto

/**
 * "available" counts as open but not interactive, so a handoff can open before a human takes
 * control.
 */
private val openLiveHandoffStatuses = setOf("available", "waiting_for_user", "user_active")
private val interactiveLiveHandoffStatuses = setOf("waiting_for_user", "user_active")

/**
 * Validates a resolver-minted grant before it becomes UI state.
 *
 * Throws [IllegalArgumentException] when the surface, URL or open deadline is invalid.
 */
internal fun LiveHandoffViewGrantDto.toDomain(now: Instant): LiveHandoffViewGrantModel {
    // Any other surface is rejected before the URL or deadline is parsed.
    require(surface == "browser" || surface == "desktop") { "live_handoff_surface_invalid" }
    val url = Url(accessUrl)
    // Only HTTPS with a non-blank host is accepted, so a grant can never point at plain HTTP.
    require(url.protocol == URLProtocol.HTTPS && url.host.isNotBlank()) { "live_handoff_grant_url_invalid" }
    val openBy = Instant.parse(viewUrlMustOpenBy)
    // The check is strict: a deadline equal to now already counts as passed.
    require(openBy > now) { "live_handoff_grant_open_deadline_passed" }
    // A blank or whitespace-only hostname becomes null, so the UI treats empty and missing alike.
    val safeHostname = hostname?.trim()?.ifEmpty { null }
    return LiveHandoffViewGrantModel(
        handoffId = handoffId,
        surface = surface,
        accessUrl = accessUrl,
        viewUrlMustOpenBy = openBy,
        mode = mode,
        hostname = safeHostname,
        title = title?.trim()?.ifEmpty { null },
    )
}

/** True only for the exact live-session/live-handoff pair, and an openable handoff when [requireOpen] is set. */
internal fun LiveHandoffViewState.matches(
    expectedSessionId: String?,
    expectedHandoffId: String?,
    requireOpen: Boolean = false,
): Boolean {
    // Without a handoff nothing matches, even when both expected ids are null.
    val handoff = liveHandoff ?: return false
    return sessionId == expectedSessionId &&
        handoff.handoffId == expectedHandoffId &&
        (!requireOpen || handoff.canOpen)
}

/**
 * Returns the session and handoff allowed to mint a fresh launch grant, or null when the handoff
 * can't open, a request is already loading, or a grant already exists.
 */
internal fun LiveHandoffViewState.toMintTarget(): LiveHandoffMintTarget? {
    val scopedSessionId = sessionId ?: return null
    val handoff = liveHandoff ?: return null
    // A loading request or an existing grant blocks a second mint, so only one grant is requested
    // at a time.
    return if (handoff.canOpen && !loading && grant == null) {
        LiveHandoffMintTarget(scopedSessionId, handoff)
    } else {
        null
    }
}

/** Maps a failed open to a user-facing message. */
internal fun Exception.toLiveHandoffOpenFailureMessage(): String = when (this) {
    is ApiError.AuthRequired -> "Sign in again before opening that live view."
    is ApiError.NetworkFailure,
    is ApiError.TemporaryFailure,
    -> "That live view couldn't open while the connection is unsettled. Try again from this thread."
    else -> "That live view couldn't open. Try again from this thread."
}
