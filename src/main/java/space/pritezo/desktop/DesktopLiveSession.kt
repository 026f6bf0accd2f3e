/*
 * Keeps one WebSocket per live session open, feeds its text frames into the repository's live
 * protocol, and publishes connection counts through status. start launches a coordinator in scope,
 * and stop cancels it, clears the tracked ids and issues, then clears the repository's continuity
 * statuses. connectUntilStopped loops over connect, which builds the ws or wss request and hands
 * the response to a connect handler; consumeLiveFrames drains frames and asks the reconciliation
 * scheduler for refreshes. The expected ids, connected ids and issues are shared state guarded by
 * lock, and every change to them ends in publishStatus.
 */
package space.pritezo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.appendPathSegments
import io.ktor.http.takeFrom
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.io.IOException

import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.AuthTokenProvider
import space.pritezo.app.api.NeedsSignInException
import space.pritezo.app.data.LiveSessionReconciliationScheduler
import space.pritezo.app.data.LiveSessionReconnectPolicy
import space.pritezo.app.data.TaskRepository
import space.pritezo.app.data.LiveAgentProtocolAction
import space.pritezo.app.data.LiveSessionConnectionFailure
import space.pritezo.app.data.liveSessionHttpFailure

internal const val CONNECTION_CLOSE_TIMEOUT_MILLIS = 1_000L

/** Maps protocol actions to diagnostic event names. */
fun liveDiagnosticEventName(action: LiveAgentProtocolAction?): String =
    when (action) {
        // A null action from applyLiveProtocolFrame is logged as an ignored framework message.
        null -> "framework_protocol_message_ignored"
        is LiveAgentProtocolAction.StateRevisionChanged -> "state_revision_changed"
        is LiveAgentProtocolAction.RecoveryChanged -> "chat_recovery_changed"
        is LiveAgentProtocolAction.StreamResuming -> "stream_resuming"
        // StreamUnavailable and SnapshotInvalidated are matched by equality, without is, unlike
        // the other actions.
        LiveAgentProtocolAction.StreamUnavailable -> "no_active_stream_to_resume"
        is LiveAgentProtocolAction.StreamReplayCaughtUp -> "stream_replay_complete"
        is LiveAgentProtocolAction.StreamTurnCompleted -> "stream_turn_complete"
        is LiveAgentProtocolAction.StreamProgress -> "stream_progress"
        is LiveAgentProtocolAction.StreamStepStarted -> "stream_step_started"
        is LiveAgentProtocolAction.StreamTextStarted -> "stream_text_started"
        is LiveAgentProtocolAction.StreamTextDelta -> "stream_text_delta"
        is LiveAgentProtocolAction.StreamTextFinished -> "stream_text_finished"
        is LiveAgentProtocolAction.StreamStepCalledTool -> "stream_step_called_tool"
        is LiveAgentProtocolAction.StreamPersonMessageSent -> "stream_person_message_sent"
        is LiveAgentProtocolAction.StreamStepFinished -> "stream_step_finished"
        LiveAgentProtocolAction.SnapshotInvalidated -> "refresh_after_protocol_invalidation"
        is LiveAgentProtocolAction.UnrecognizedFrame -> "unrecognized_protocol_frame"
    }

/** Sorts connection failures into the failure kinds the reconnect policy uses. */
fun desktopLiveConnectionFailure(error: Exception): LiveSessionConnectionFailure =
    when (error) {
        is DesktopLiveHandshakeRejected -> liveSessionHttpFailure(error.statusCode)
        is ResponseException -> liveSessionHttpFailure(error.response.status.value)
        is WebSocketException, is SSLHandshakeException -> LiveSessionConnectionFailure.Configuration
        is ApiError.NetworkFailure, is ApiError.TemporaryFailure -> LiveSessionConnectionFailure.Transport
        is IOException -> LiveSessionConnectionFailure.Transport
        else -> LiveSessionConnectionFailure.Unexpected
    }

/**
 * The live connections of the signed-in account: one WebSocket per live thread at
 * `ws(s)://<api base>/api/sessions/{id}/live`, opened over the shared client with the session
 * bearer token. Frames go to the repository's live protocol; revision changes and invalidations
 * ask for a reconciliation; the repository's protocol commands go back over the socket. [status]
 * counts the expected and connected threads for the conversation chrome.
 */
internal class DesktopLiveSession(
    internal val repository: TaskRepository,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val tokenProvider: AuthTokenProvider,
    private val scope: CoroutineScope,
    internal val diagnostics: DesktopDeveloperDiagnostics? = null,
) {
    /**
     * Guards expectedSessionIds, connectedSessionIds and issuesBySessionId, so each publishStatus
     * reads all three together.
     */
    private val lock = Any()
    /**
     * Replaced whole, never changed in place; publishStatus counts connected ids only if they
     * appear here.
     */
    private var expectedSessionIds: List<String> = emptyList()
    /**
     * Can hold an id that is no longer expected, for example when markConnected runs after
     * updateExpectedThreads dropped it, which is why publishStatus filters against
     * expectedSessionIds.
     */
    private val connectedSessionIds = mutableSetOf<String>()
    /**
     * Insertion order decides lastIssue: a new failure for a session already present replaces its
     * value but keeps its position, so lastIssue is the issue of the most recently added session
     * id, not always the newest failure.
     */
    private val issuesBySessionId = linkedMapOf<String, LiveSessionConnectionFailure>()
    /**
     * Null before start and after stop; start also replaces a job that has finished or been
     * cancelled.
     */
    private var coordinatorJob: Job? = null
    private val mutableStatus = MutableStateFlow(DesktopLiveStatus())

    /**
     * Read-only view whose every value is built by publishStatus.
     */
    val status: StateFlow<DesktopLiveStatus> = mutableStatus.asStateFlow()

    /**
     * Reconciliation requests go through the scheduler, which calls refreshLiveSessionFromRevision
     * in scope; invalidations pass a null revision.
     */
    internal val reconciliationScheduler = LiveSessionReconciliationScheduler(scope) { request ->
        repository.refreshLiveSessionFromRevision(request.sessionId, request.revision)
    }

    /** Starts following the live threads; a second start while running does nothing. */
    fun start() {
        if (coordinatorJob?.isActive == true) return
        // The coordinator gets this session and the launched coroutine's scope, so coroutines it
        // launches there are cancelled with coordinatorJob.
        coordinatorJob = scope.launch { DesktopLiveSessionCoordinator(this@DesktopLiveSession)(this) }
    }

    /** Closes every connection and forgets the stream progress they carried. */
    fun stop() {
        // Cancelling ends the coordinator's work first; the shared state is then reset under the
        // lock and a zeroed status is published.
        coordinatorJob?.cancel()
        coordinatorJob = null
        synchronized(lock) {
            expectedSessionIds = emptyList()
            connectedSessionIds.clear()
            issuesBySessionId.clear()
            publishStatus()
        }
        // Runs outside the lock, so repository work never happens while lock is held.
        repository.clearAllLiveContinuityStatuses()
    }

    /**
     * Drops connected ids and issues for sessions no longer expected; e.g. expected [a, b] with a
     * connected, then [b], leaves no connected ids and a status of 0 of 1.
     */
    internal fun updateExpectedThreads(sessionIds: List<String>) = synchronized(lock) {
        expectedSessionIds = sessionIds
        connectedSessionIds.retainAll(sessionIds.toSet())
        issuesBySessionId.keys.retainAll(sessionIds.toSet())
        publishStatus()
    }

    /**
     * Connecting removes the session's issue, so lastIssue falls back to another session's issue,
     * or null.
     */
    internal fun markConnected(sessionId: String) = synchronized(lock) {
        connectedSessionIds += sessionId
        issuesBySessionId.remove(sessionId)
        publishStatus()
    }

    /**
     * With a null failure the session's earlier issue is kept; only the connected id is removed.
     */
    private fun markDisconnected(sessionId: String, failure: LiveSessionConnectionFailure?) = synchronized(lock) {
        connectedSessionIds -= sessionId
        if (failure != null) issuesBySessionId[sessionId] = failure
        publishStatus()
    }

    /**
     * Must run with lock held, as every caller here does. E.g. expected [a, b] and connected {a,
     * c} give 1 of 2.
     */
    private fun publishStatus() {
        mutableStatus.value = DesktopLiveStatus(
            expectedThreadCount = expectedSessionIds.size,
            connectedThreadCount = connectedSessionIds.count { it in expectedSessionIds },
            lastIssue = issuesBySessionId.values.lastOrNull(),
        )
    }

    /**
     * Keeps one session connected until the calling job is cancelled, waiting as
     * [LiveSessionReconnectPolicy] says between attempts. Every reconnect asks for a
     * reconciliation, since frames may have been missed while the socket was down.
     */
    internal suspend fun connectUntilStopped(sessionId: String) {
        // Created once per session loop and passed to every connect call, so whatever it tracks
        // persists across this session's attempts.
        val reconnectPolicy = LiveSessionReconnectPolicy()
        // False only on the first attempt; after any disconnect every later connect is told to
        // reconcile.
        var needsReconciliation = false
        while (currentCoroutineContext().isActive) {
            val failure = try {
                connect(sessionId, reconnectPolicy, needsReconciliation)
                // connect returning normally means the socket closed without an error, which is
                // treated as a transport failure for the backoff.
                LiveSessionConnectionFailure.Transport
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job ends the loop, not counted as a failure and
                // retried.
                throw error
            } catch (error: NeedsSignInException) {
                // Thrown by connect when there is no token; it must precede the Exception catch,
                // which would otherwise send it to desktopLiveConnectionFailure.
                LiveSessionConnectionFailure.Authorization
            } catch (error: Exception) {
                desktopLiveConnectionFailure(error)
            }
            // Every attempt ends here, whether it failed or closed normally, so the failure
            // becomes the session's current issue.
            markDisconnected(sessionId, failure)
            diagnostics?.recordLiveEvent("connection_closed_${failure.diagnosticCode}")
            needsReconciliation = true
            // The wait depends on the failure kind, as the policy decides; delay also throws if
            // the job is cancelled.
            delay(reconnectPolicy.nextDelayMillis(failure))
        }
    }

    private suspend fun connect(
        sessionId: String,
        reconnectPolicy: LiveSessionReconnectPolicy,
        needsReconciliation: Boolean,
    ) {
        // The token is read on each attempt, so a reconnect uses the current one; with none, the
        // loop records an Authorization failure.
        val token = tokenProvider.currentToken() ?: throw NeedsSignInException()
        val root = baseUrl.trimEnd('/')
        httpClient.prepareGet {
            url {
                takeFrom(root)
                protocol = if (protocol == URLProtocol.HTTPS) URLProtocol.WSS else URLProtocol.WS
                appendPathSegments("api", "sessions", sessionId, "live")
            }
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute(DesktopLiveSessionConnectHandler(reconnectPolicy, this, sessionId, needsReconciliation))
    }

    /** Reads frames until the socket closes, while the commands go out alongside. */
    internal suspend fun consumeLiveFrames(session: DefaultClientWebSocketSession, sessionId: String) = coroutineScope {
        // A child of this coroutineScope, so commands go out at the same time as frames are read,
        // and consumeLiveFrames returns only after the sender ends.
        val commands = launch { DesktopLiveSessionCommandSender(session, this@DesktopLiveSession, sessionId)(this) }
        try {
            for (frame in session.incoming) {
                // Binary and control frames are skipped; only text reaches the protocol.
                if (frame !is Frame.Text) continue
                val action = repository.applyLiveProtocolFrame(sessionId, frame.readText())
                diagnostics?.recordLiveEvent(liveDiagnosticEventName(action))
                when (action) {
                    is LiveAgentProtocolAction.StateRevisionChanged ->
                        reconciliationScheduler.request(sessionId, action.revision)
                    // An invalidation carries no revision, so reconciliation is requested with
                    // null.
                    LiveAgentProtocolAction.SnapshotInvalidated ->
                        reconciliationScheduler.request(sessionId, null)
                    else -> Unit
                }
            }
        } finally {
            // Runs whether reading ended normally or by exception: the sender is stopped, then
            // buffered deltas for the session are flushed.
            commands.cancel()
            repository.flushLiveProtocolDeltas(sessionId)
        }
    }
}
