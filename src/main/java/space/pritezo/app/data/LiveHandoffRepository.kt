/*
 * Keeps one observable view state for the current session's live handoff and mints view grants for
 * it. Callers push server projections through reconcile, which keeps the grant, loading flag and
 * message only while the session and handoff id stay the same. mintView claims the state
 * atomically through beginMint, calls the API, validates the reply, and writes it back only if the
 * state still points at the same pair. The top-level helpers validate grant DTOs, compare state
 * against an expected pair, pick a mint target and turn failures into messages.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

import space.pritezo.app.api.LiveHandoffApi
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.dto.LiveHandoffViewGrantDto

class LiveHandoffRepository(
    private val api: LiveHandoffApi,
    private val now: () -> Instant = { Clock.System.now() },
) {
    // Every change goes through update or getAndUpdate, so each new state is computed from the
    // latest value even when reconcile and mintView overlap.
    private val stateFlow = MutableStateFlow(LiveHandoffViewState())

    val state: StateFlow<LiveHandoffViewState> = stateFlow.asStateFlow()

    fun reconcile(
        sessionId: String?,
        liveHandoff: LiveHandoffProjectionModel?,
    ) {
        // A blank or missing session, or no handoff, leaves nothing to show, so the state resets
        // to its defaults.
        if (sessionId.isNullOrBlank() || liveHandoff == null) {
            clear()
            return
        }
        stateFlow.update { current ->
            LiveHandoffViewState(
                sessionId = sessionId,
                liveHandoff = liveHandoff,
                grant =
                    current.grant.takeIf {
                        // A grant survives only for the same session and handoff id, and only
                        // while the new projection can still open. For example, a status change
                        // from "user_active" to one outside the open set drops it.
                        current.sessionId == sessionId &&
                            current.liveHandoff?.handoffId == liveHandoff.handoffId
                    }?.takeIf { liveHandoff.canOpen },
                loading =
                    current.loading &&
                        current.sessionId == sessionId &&
                        current.liveHandoff?.handoffId == liveHandoff.handoffId,
                message =
                    current.message.takeIf {
                        // The message follows the same rule, so an error from another handoff
                        // never shows against this one.
                        current.sessionId == sessionId &&
                            current.liveHandoff?.handoffId == liveHandoff.handoffId
                    },
            )
        }
    }

    suspend fun mintView() {
        // beginMint returns null when the handoff is closed, already loading or already granted,
        // so a call made in those states returns without a request.
        val target = beginMint() ?: return
        val (sessionId, liveHandoff) = target
        try {
            val response = api.mintLiveHandoffView(
                sessionId = sessionId,
                handoffId = liveHandoff.handoffId,
            )
            val projection = response.liveHandoff.toDomain()
            val grant = response.grant.toDomain(now())
            // A failed require throws IllegalArgumentException, which the generic catch below
            // turns into a message.
            require(projection.handoffId == liveHandoff.handoffId) { "live_handoff_projection_mismatch" }
            require(
                grant.handoffId == projection.handoffId &&
                    grant.surface == projection.surface &&
                    grant.mode == projection.mode,
            ) { "live_handoff_grant_mismatch" }
            // The refreshed projection must itself still be openable; otherwise no grant is
            // stored.
            require(projection.canOpen) { "live_handoff_closed" }
            // If reconcile or clear moved the state to another pair, or to a closed handoff,
            // during the request, the result is dropped.
            stateFlow.update { latest ->
                if (latest.matches(sessionId, liveHandoff.handoffId, requireOpen = true)) {
                    latest.copy(liveHandoff = projection, grant = grant, loading = false, message = null)
                } else {
                    latest
                }
            }
        } catch (error: CancellationException) {
            stateFlow.update { latest ->
                if (latest.matches(sessionId, liveHandoff.handoffId)) latest.copy(loading = false) else latest
            }
            throw error
        } catch (error: Exception) {
            // Any other failure, including the checks above and invalid grant fields, clears the
            // grant and sets a message, but only for the same pair.
            stateFlow.update { latest ->
                if (latest.matches(sessionId, liveHandoff.handoffId)) {
                    latest.copy(
                        grant = null,
                        loading = false,
                        message = error.toLiveHandoffOpenFailureMessage(),
                    )
                } else {
                    latest
                }
            }
        }
    }

    fun exitView() {
        // Session and handoff stay in place, so a later mintView may fetch a fresh grant.
        stateFlow.update { current -> current.copy(grant = null, loading = false, message = null) }
    }

    fun clear() {
        stateFlow.value = LiveHandoffViewState()
    }

    private fun beginMint(): LiveHandoffMintTarget? {
        // Checks and claims in one atomic step. A mintable state is replaced by the same pair with
        // loading set and all other fields at their defaults; any other state is returned
        // unchanged.
        val previous =
            stateFlow.getAndUpdate { current ->
                val target =
                    current.toMintTarget()
                        ?: return@getAndUpdate current
                LiveHandoffViewState(
                    sessionId = target.sessionId,
                    liveHandoff = target.liveHandoff,
                    loading = true,
                )
            }
        // The target is taken from the state before the update. When that was null, nothing was
        // changed and the caller stops.
        return previous.toMintTarget()
    }
}

/**
 * The interactive statuses are a subset of the open ones, so any handoff that allows interaction
 * can also open.
 */
internal val openLiveHandoffStatuses = setOf("available", "waiting_for_user", "user_active")
internal val interactiveLiveHandoffStatuses = setOf("waiting_for_user", "user_active")

/**
 * Validates a resolver-minted grant before it becomes UI state.
 *
 * Throws [IllegalArgumentException] when the surface, URL or open deadline is invalid.
 */
internal fun LiveHandoffViewGrantDto.toDomain(now: Instant): LiveHandoffViewGrantModel {
    require(surface == "browser" || surface == "desktop") { "live_handoff_surface_invalid" }
    val url = Url(accessUrl)
    // Only an HTTPS URL with a non-blank host passes; an http link, for example, is refused.
    require(url.protocol == URLProtocol.HTTPS && url.host.isNotBlank()) { "live_handoff_grant_url_invalid" }
    val openBy = Instant.parse(viewUrlMustOpenBy)
    // A deadline equal to or earlier than now is refused. Instant.parse also rejects malformed
    // timestamps with an exception.
    require(openBy > now) { "live_handoff_grant_open_deadline_passed" }
    // Hostname and title are trimmed and turned into null when empty, so "  " becomes null and
    // "host " becomes "host".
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
    // A state without a handoff never matches, even when both expected ids are null.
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
