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

class LiveHandoffRepository(
    private val api: LiveHandoffApi,
    private val now: () -> Instant = { Clock.System.now() },
) {
    private val stateFlow = MutableStateFlow(LiveHandoffViewState())

    val state: StateFlow<LiveHandoffViewState> = stateFlow.asStateFlow()

    fun reconcile(
        sessionId: String?,
        liveHandoff: LiveHandoffProjectionModel?,
    ) {
        // A blank session or a missing handoff resets all state, which drops any grant.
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
                        // A grant is kept only for the same session and handoff, and only while it
                        // still can open.
                        current.sessionId == sessionId &&
                            current.liveHandoff?.handoffId == liveHandoff.handoffId
                    }?.takeIf { liveHandoff.canOpen },
                loading =
                    current.loading &&
                        current.sessionId == sessionId &&
                        current.liveHandoff?.handoffId == liveHandoff.handoffId,
                message =
                    current.message.takeIf {
                        // An old message is dropped once the session or handoff changes.
                        current.sessionId == sessionId &&
                            current.liveHandoff?.handoffId == liveHandoff.handoffId
                    },
            )
        }
    }

    suspend fun mintView() {
        // Null when there is nothing to mint for; the state is then left untouched.
        val target = beginMint() ?: return
        val (sessionId, liveHandoff) = target
        try {
            val response = api.mintLiveHandoffView(
                sessionId = sessionId,
                handoffId = liveHandoff.handoffId,
            )
            val projection = response.liveHandoff.toDomain()
            val grant = response.grant.toDomain(now())
            // A failed require throws IllegalArgumentException, which the general catch below
            // turns into a message.
            require(projection.handoffId == liveHandoff.handoffId) { "live_handoff_projection_mismatch" }
            require(
                grant.handoffId == projection.handoffId &&
                    grant.surface == projection.surface &&
                    grant.mode == projection.mode,
            ) { "live_handoff_grant_mismatch" }
            require(projection.canOpen) { "live_handoff_closed" }
            stateFlow.update { latest ->
                if (latest.matches(sessionId, liveHandoff.handoffId, requireLoading = true)) {
                    latest.copy(liveHandoff = projection, grant = grant, loading = false, message = null)
                } else {
                    latest
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an open failure.
            throw error
        } catch (error: Exception) {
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
        stateFlow.update { current -> current.copy(grant = null, loading = false, message = null) }
    }

    fun clear() {
        stateFlow.value = LiveHandoffViewState()
    }

    private fun beginMint(): LiveHandoffMintTarget? {
        val previous =
            stateFlow.getAndUpdate { current ->
                val target =
                    current.toMintTarget()
                        ?: return@getAndUpdate current
                // A new state clears the old grant and message while loading.
                LiveHandoffViewState(
                    sessionId = target.sessionId,
                    liveHandoff = target.liveHandoff,
                    loading = true,
                )
            }
        // getAndUpdate returns the prior state, whose target is the one just marked loading.
        return previous.toMintTarget()
    }
}
