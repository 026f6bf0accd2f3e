/*
 * Implements the live-session capability by passing every call, with the same arguments, to the
 * SessionRepository given at construction. It holds no other state. The continuity status, the
 * command Flow, the nullable protocol action and the cancel Boolean all come back exactly as the
 * repository returns them, with nothing added or filtered.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.Flow

internal class TaskLiveSessionDelegate(private val repository: SessionRepository) : TaskLiveSessionCapability {
    override suspend fun refreshLiveSessionFromRevision(
        sessionId: String,
        revision: Long?,
    ) {
        repository.refreshLiveSessionFromRevision(sessionId, revision)
    }

    override fun liveContinuityStatus(sessionId: String): LiveSessionContinuityStatus =
        repository.liveContinuityStatus(sessionId)

    override fun liveProtocolCommands(sessionId: String): Flow<String> =
        repository.liveProtocolCommands(sessionId)

    override fun applyLiveProtocolFrame(
        sessionId: String,
        frameText: String,
    ): LiveAgentProtocolAction? = repository.applyLiveProtocolFrame(sessionId, frameText)

    /**
     * Unit-returning methods use block bodies, so any value the repository method returns is
     * discarded and its type cannot leak into this interface.
     */
    override fun flushLiveProtocolDeltas(sessionId: String) {
        repository.flushLiveProtocolDeltas(sessionId)
    }

    override fun clearAllLiveContinuityStatuses() {
        repository.clearAllLiveContinuityStatuses()
    }

    override fun consumeCompletedLiveRequestIds(
        sessionId: String,
        requestIds: Set<String>,
    ) {
        repository.consumeCompletedLiveRequestIds(sessionId, requestIds)
    }

    override fun cancelActiveTurn(sessionId: String): Boolean = repository.cancelActiveTurn(sessionId)

    override suspend fun loadEarlierMessages() {
        repository.loadEarlierMessages()
    }
}
