package space.pritezo.desktop

import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.close
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import space.pritezo.app.data.LiveSessionReconnectPolicy

/**
 * Handles one desktop WebSocket subscription.
 *
 * @property reconnectPolicy Shared reconnect backoff state for local WebSocket attempts.
 * @property liveSession Owner that tracks connection state and consumes live frames.
 * @property sessionId Session identifying the WebSocket connection.
 * @property needsReconciliation Whether to request reconciliation once the WebSocket opens.
 */
internal class DesktopLiveSessionConnectHandler(
    private val reconnectPolicy: LiveSessionReconnectPolicy,
    private val liveSession: DesktopLiveSession,
    private val sessionId: String,
    private val needsReconciliation: Boolean,
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        // Any status other than 101 means the WebSocket upgrade did not happen, so the status code
        // is thrown instead of reading a session body.
        if (response.status != HttpStatusCode.SwitchingProtocols) {
            throw DesktopLiveHandshakeRejected(response.status.value)
        }
        // The session is obtained before the try, so teardown only runs on a session that exists.
        val webSocketSession = response.body<DefaultClientWebSocketSession>()
        try {
            // Backoff is reported as connected only after a successful upgrade, never for a
            // rejected handshake.
            reconnectPolicy.connected()
            liveSession.diagnostics?.recordLiveEvent("connection_opened")
            liveSession.markConnected(sessionId)
            if (needsReconciliation) {
                liveSession.reconciliationScheduler.request(sessionId, null)
            }
            // Suspends until frame consumption ends; teardown follows on return, failure or
            // cancellation.
            liveSession.consumeLiveFrames(webSocketSession, sessionId)
        } finally {
            // NonCancellable lets close and cancel still run when this job is being cancelled.
            withContext(NonCancellable) {
                try {
                    // Bound close so an unresponsive peer cannot stall teardown.
                    withTimeoutOrNull(CONNECTION_CLOSE_TIMEOUT_MILLIS) {
                        webSocketSession.close()
                    }
                } finally {
                    // Runs even if close throws or times out.
                    webSocketSession.incoming.cancel()
                }
            }
        }
    }
}
