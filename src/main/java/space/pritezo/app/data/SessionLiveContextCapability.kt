/*
 * Reacts to live revision signals by refreshing a session only when its cached summary is older.
 * The selected session goes through refreshSession, and other sessions get a best-effort
 * background reload that updates the switcher summary and merges history into the context cache.
 * Live protocol frames are parsed here and, with the remaining methods, are handed to
 * liveSessionContinuity keyed by session id.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow

/**
 * Internal capability boundary for VXBE app data.
 */
abstract class SessionLiveContextCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionConversationHistoryCapability(dependencies) {
    suspend fun refreshLiveSessionFromRevision(
        sessionId: String,
        revision: Long?,
    ) {
        val summary = mutableSessionSwitcher.value.threads.firstOrNull { it.session.sessionId == sessionId }
        // Sessions not in the list are ignored. A null revision on either side counts as newer.
        // View 7 with incoming 7 is skipped, and incoming 8 refreshes.
        val isNewerThanView = summary != null && (
            revision == null ||
                summary.revision == null ||
                revision > summary.revision
        )
        if (!isNewerThanView) return
        if (mutableSessionSwitcher.value.selectedSessionId == sessionId) {
            refreshSession()
        } else {
            refreshBackgroundSession(sessionId)
        }
    }

    private suspend fun refreshBackgroundSession(sessionId: String) {
        // Background refresh is best effort: failures are ignored, cancellation still propagates.
        try {
            val loaded = loadRetainedCanonicalWindow(sessionId)
            // Re-reads the summary after the suspending load, since the thread may have been
            // removed meanwhile.
            val summary = mutableSessionSwitcher.value.threads.firstOrNull { it.session.sessionId == sessionId } ?: return
            // Discards the load if the session now belongs to a different account than the listed
            // one.
            if (loaded.snapshot.session.accountId != summary.session.accountId) return
            updateThreadSummary(loaded.snapshot.session, loaded.snapshot.revision)
            val existing = loadedSessionContexts.peek(sessionId)
            // Merges the fresh window with any cached context, so older pages loaded before are
            // kept. Canonical ids still come only from the fresh snapshot.
            val merged = retainLoadedHistory(existing, loaded)
            cacheLoadedSessionContext(
                sessionId = sessionId,
                snapshot = merged.snapshot,
                olderCursor = merged.olderMessagesCursor,
                canonicalMessageIds = loaded.snapshot.messages.mapTo(mutableSetOf()) { it.messageId },
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw error
        } catch (error: Exception) {
        }
    }

    internal fun applyLiveProtocolFrame(sessionId: String, frameText: String): LiveAgentProtocolAction? {
        val action = parseLiveAgentProtocolAction(frameText) ?: return null
        // Revision-change, snapshot-invalidated and unrecognized frames skip the continuity
        // tracker but are still returned for the caller to handle.
        if (
            action !is LiveAgentProtocolAction.StateRevisionChanged &&
            action != LiveAgentProtocolAction.SnapshotInvalidated &&
            action !is LiveAgentProtocolAction.UnrecognizedFrame
        ) {
            liveSessionContinuity.accept(sessionId, action)
        }
        return action
    }

    fun liveContinuityStatus(sessionId: String): LiveSessionContinuityStatus =
        liveSessionContinuity.status(sessionId)

    fun liveProtocolCommands(sessionId: String): Flow<String> =
        liveSessionContinuity.commands(sessionId)

    fun flushLiveProtocolDeltas(sessionId: String) =
        liveSessionContinuity.flush(sessionId)

    fun clearAllLiveContinuityStatuses() =
        liveSessionContinuity.clearAll()

    fun consumeCompletedLiveRequestIds(sessionId: String, requestIds: Set<String>) =
        liveSessionContinuity.consumeCompletedRequestIds(sessionId, requestIds)

    fun cancelActiveTurn(sessionId: String): Boolean =
        liveSessionContinuity.cancelActiveTurn(sessionId)
}
