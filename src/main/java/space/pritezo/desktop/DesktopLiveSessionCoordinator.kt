package space.pritezo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import space.pritezo.app.data.liveThreadSessionIds

/**
 * Keeps desktop WebSocket subscriptions aligned with the live thread sessions of the session switcher state.
 *
 * @property liveSession Owner of WebSocket connections and reconnect policy.
 */
internal class DesktopLiveSessionCoordinator(private val liveSession: DesktopLiveSession) {
    /**
     * Collects live thread sessions and reconciles active WebSocket jobs.
     *
     * @param coroutineScope Scope that owns one WebSocket job per desktop session.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Each started connection runs as a child job of the given scope, one per session id.
        val liveConnections = DesktopLiveConnectionJobs { sessionId ->
            coroutineScope.launch { liveSession.connectUntilStopped(sessionId) }
        }
        try {
            liveSession.repository.sessionSwitcherState
                .map { state -> state.liveThreadSessionIds() }
                .distinctUntilChanged()
                .collect { sessions ->
                    liveSession.updateExpectedThreads(sessions)
                    // Expected threads are updated before jobs are started or cancelled.
                    liveConnections.reconcile(sessions)
                }
        } finally {
            // Whether the collection ends, fails or is cancelled, no connection job outlives it.
            liveConnections.cancelAll()
        }
    }
}
