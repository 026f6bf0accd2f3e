package space.pritezo.app.ui.conversation

import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.Receipt
import space.pritezo.app.ui.state.conversationDayMarkers
import space.pritezo.app.ui.state.placeConversationReceipts
import space.pritezo.app.ui.state.withLiveRecoveryPresentation

object ConversationProjection {
    /**
     * Rebuilds the whole list from the snapshot each time; previous only carries ids and
     * unconfirmed local messages forward.
     */
    fun project(
        snapshot: SessionSnapshot,
        receipts: Collection<Receipt>,
        continuityStatus: LiveSessionContinuityStatus,
        awaitingLocalHandoff: Boolean,
        previous: List<ChatEntry>,
        localHandoffOwnerIds: List<String> = emptyList(),
        canonicalMessageIdByLocalHandoffOwnerId: Map<String, String> = emptyMap(),
    ): List<ChatEntry> {
        val previousBuddy = previous.filterIsInstance<ChatEntry.FromBuddy>()
        // Lets a rebuilt Buddy entry keep its earlier presentation id; if two entries share a
        // server message id, toMap keeps the last.
        val previousBuddyPresentationIdsByServerMessageId: Map<String, String?> = previousBuddy
            .mapNotNull { entry ->
                entry.serverMessageId?.let { serverMessageId -> serverMessageId to entry.id }
            }.toMap()
        val actionsById = snapshot.currentActions.associateBy { it.actionId }
        val tracedIds = tracedTurnIds(snapshot.messages)
        val placement = placeConversationReceipts(snapshot.messages, receipts)
        val messageTimes = snapshot.messages.map { it.messageId to it.createdAt }
        val dayMarkers = conversationDayMarkers(messageTimes)
        val workTraceIds = workTraceIdsByOwnerMessageId(previous)
        val sources = ConversationProjectionSources(
            snapshot = snapshot,
            actionsById = actionsById,
            tracedIds = tracedIds,
            placement = placement,
            dayMarkers = dayMarkers,
            previousBuddyPresentationIdsByServerMessageId = previousBuddyPresentationIdsByServerMessageId,
            workTraceIdsByOwnerMessageId = workTraceIds,
        )
        val base = projectCanonicalEntries(sources)
        // Keep local handoff messages until their canonical message shows up in the snapshot.
        val pendingLocalMessages = previous
            .filterIsInstance<ChatEntry.FromYou>()
            .filter { entry ->
                val canonicalId = canonicalMessageIdByLocalHandoffOwnerId[entry.id]
                // A local message survives only while it is a handoff owner and its canonical
                // message is unmapped or absent.
                localHandoffOwnerIds.contains(entry.id) &&
                    (canonicalId == null || base.none { it.id == canonicalId })
            }
        // Pending local messages always follow the canonical entries, so they stay at the end.
        val entries = base + pendingLocalMessages
        // Only the first handoff owner id is passed on; later owners are ignored here.
        return withLiveRecoveryPresentation(
            entries,
            continuityStatus,
            awaitingLocalHandoff,
            snapshot.session.currentActivity,
            snapshot.session.sessionId,
            localHandoffOwnerIds.firstOrNull(),
        )
    }
}
