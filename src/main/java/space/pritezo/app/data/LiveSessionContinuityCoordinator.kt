/*
 * Tracks a continuity status for each live session and publishes all of them as one read-only map
 * flow. Protocol actions go through accept into a coalescer created lazily for each session,
 * together with schedulePresentationFrame. That coalescer later calls back with a batch of
 * actions, which is folded into the session's status. Each session also gets a conflated command
 * channel, which cancelActiveTurn writes to. retainSessions and clearAll discard coalescers, close
 * channels and drop statuses, and both maps are plain unsynchronized mutable maps.
 */
package space.pritezo.app.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class LiveSessionContinuityCoordinator(
    private val schedulePresentationFrame: (() -> Unit) -> Unit,
) {
    private val mutableStatuses = MutableStateFlow<Map<String, LiveSessionContinuityStatus>>(emptyMap())

    val statuses: StateFlow<Map<String, LiveSessionContinuityStatus>> = mutableStatuses.asStateFlow()

    private val frameCoalescersBySessionId =
        mutableMapOf<String, LiveTextDeltaFrameCoalescer>()

    private val commandChannelsBySessionId =
        mutableMapOf<String, Channel<String>>()

    fun status(sessionId: String): LiveSessionContinuityStatus {
        // A session with no entry gets a fresh default status, and nothing is stored for it.
        return mutableStatuses.value[sessionId] ?: LiveSessionContinuityStatus()
    }

    fun accept(sessionId: String, action: LiveAgentProtocolAction) {
        // Revision changes, invalidations and unrecognized frames are not coalesced.
        when (action) {
            is LiveAgentProtocolAction.StateRevisionChanged,
            LiveAgentProtocolAction.SnapshotInvalidated,
            is LiveAgentProtocolAction.UnrecognizedFrame,
            -> Unit

            else -> frameCoalescer(sessionId).accept(action)
        }
    }

    fun flush(sessionId: String) {
        // This does nothing for a session that has no coalescer yet, and it never creates one.
        frameCoalescersBySessionId[sessionId]?.flush()
    }

    fun commands(sessionId: String): Flow<String> {
        return commandChannel(sessionId).receiveAsFlow()
    }

    fun cancelActiveTurn(sessionId: String): Boolean {
        // Flushing first means actions already accepted are handed on before activeRequestId is
        // read, and a null id returns false without sending anything.
        flush(sessionId)
        val requestId = status(sessionId).activeRequestId ?: return false
        // The channel is conflated, so trySend succeeds while the channel is open and replaces any
        // frame not yet received.
        return commandChannel(sessionId)
            .trySend(chatRequestCancellationFrame(requestId))
            .isSuccess
    }

    fun consumeCompletedRequestIds(sessionId: String, requestIds: Set<String>) {
        if (requestIds.isEmpty()) return
        mutableStatuses.update { statuses ->
            val status = statuses[sessionId] ?: return@update statuses
            val next = status.completedRequestIds - requestIds
            // Example: completedRequestIds {a,b} minus requestIds {b,c} gives {a}, so the map is
            // replaced. If the set is unchanged, the same map instance is kept.
            if (next == status.completedRequestIds) {
                statuses
            } else {
                statuses + (sessionId to status.copy(completedRequestIds = next))
            }
        }
    }

    /**
     * Example: with coalescers for s1 and s2 and sessionIds {s2}, the s1 coalescer is discarded,
     * its channel is closed and its status is removed.
     */
    fun retainSessions(sessionIds: Set<String>) {
        (frameCoalescersBySessionId.keys - sessionIds).forEach { sessionId ->
            frameCoalescersBySessionId.remove(sessionId)?.discard()
        }
        (commandChannelsBySessionId.keys - sessionIds).forEach { sessionId ->
            commandChannelsBySessionId.remove(sessionId)?.close()
        }
        mutableStatuses.update { statuses ->
            statuses.filterKeys { sessionId -> sessionId in sessionIds }
        }
    }

    /**
     * A later accept or commands call creates a new coalescer or channel for that session.
     */
    fun clearAll() {
        frameCoalescersBySessionId.values.forEach { coalescer -> coalescer.discard() }
        frameCoalescersBySessionId.clear()
        commandChannelsBySessionId.values.forEach { channel -> channel.close() }
        commandChannelsBySessionId.clear()
        mutableStatuses.value = emptyMap()
    }

    private fun frameCoalescer(sessionId: String): LiveTextDeltaFrameCoalescer {
        return frameCoalescersBySessionId.getOrPut(sessionId) {
            LiveTextDeltaFrameCoalescer(schedulePresentationFrame) { actions ->
                mutableStatuses.update { statuses ->
                    val status = statuses[sessionId] ?: LiveSessionContinuityStatus()
                    // Actions are applied in batch order, each one to the result of the previous
                    // one.
                    val next = actions.fold(status) { current, action -> current.withLiveProtocolAction(action) }
                    // Identity comparison keeps the old map when no action produced a new status
                    // instance, so a default status is never stored on its own.
                    if (next === status) statuses else statuses + (sessionId to next)
                }
            }
        }
    }

    private fun commandChannel(sessionId: String): Channel<String> {
        return commandChannelsBySessionId.getOrPut(sessionId) {
            // After retainSessions or clearAll removes a channel, the next call here creates a new
            // one.
            Channel(Channel.CONFLATED)
        }
    }
}
