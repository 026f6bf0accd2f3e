/*
 * Declares live-session operations, each keyed by a session id except
 * clearAllLiveContinuityStatuses and loadEarlierMessages. Only the revision refresh and
 * loadEarlierMessages suspend, and the refresh accepts a null revision.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.Flow

interface TaskLiveSessionCapability {
    suspend fun refreshLiveSessionFromRevision(
        sessionId: String,
        revision: Long?,
    )

    fun liveContinuityStatus(sessionId: String): LiveSessionContinuityStatus

    fun liveProtocolCommands(sessionId: String): Flow<String>

    fun applyLiveProtocolFrame(
        sessionId: String,
        frameText: String,
    ): LiveAgentProtocolAction?

    fun flushLiveProtocolDeltas(sessionId: String)

    fun clearAllLiveContinuityStatuses()

    fun consumeCompletedLiveRequestIds(
        sessionId: String,
        requestIds: Set<String>,
    )

    fun cancelActiveTurn(sessionId: String): Boolean

    suspend fun loadEarlierMessages()
}
