/*
 * Turns a session snapshot and its receipts into the ordered list of chat entries the thread
 * shows. project gathers lookups into ConversationProjectionSources: actions by id, turns with a
 * work trace, receipt placement, day markers and the ids of entries already on screen.
 * projectCanonicalEntries walks the messages in snapshot order, interleaves standalone receipts by
 * completion time and expands each message through projectDurableMessage. project then appends
 * local handoff messages still waiting for their server copy and applies the live recovery
 * presentation, while reuseStableConversationEntries lets a caller keep earlier entry instances
 * that did not change.
 */
package space.pritezo.app.ui.conversation

import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.Receipt
import space.pritezo.app.ui.state.conversationDayMarkers
import space.pritezo.app.ui.state.placeConversationReceipts
import space.pritezo.app.ui.state.withLiveRecoveryPresentation
import space.pritezo.app.data.isSystemMessage
import space.pritezo.app.data.needsPerson
import space.pritezo.app.data.BuddyMessageModel
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.state.toBuddyTicker
import space.pritezo.app.ui.state.toEpochMillisOrNull
import space.pritezo.app.ui.state.toShortLabel

object ConversationProjection {
    /**
     * previous is the list shown before this refresh; it is read only to carry over entry ids and
     * still-pending local messages.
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
        // Maps a server message id to the id its buddy entry was shown with, so a reply keeps its
        // on-screen id once the snapshot carries it. Entries without a serverMessageId are
        // skipped, and for a repeated server id toMap keeps the last one.
        val previousBuddyPresentationIdsByServerMessageId: Map<String, String?> = previousBuddy
            .mapNotNull { entry ->
                entry.serverMessageId?.let { serverMessageId -> serverMessageId to entry.id }
            }.toMap()
        val actionsById = snapshot.currentActions.associateBy { it.actionId }
        // Turns whose user message carries a work trace; projectBuddyMessage uses this set to
        // avoid showing a second ticker on the reply.
        val tracedIds = snapshot.messages.tracedTurnIds()
        val placement = placeConversationReceipts(snapshot.messages, receipts)
        val messageTimes = snapshot.messages.map { it.messageId to it.createdAt }
        val dayMarkers = conversationDayMarkers(messageTimes)
        val workTraceIds = previous.workTraceIdsByOwnerMessageId()
        val sources = ConversationProjectionSources(
            snapshot = snapshot,
            actionsById = actionsById,
            tracedTurnIds = tracedIds,
            receiptPlacement = placement,
            dayMarkers = dayMarkers,
            previousBuddyPresentationIdsByServerMessageId = previousBuddyPresentationIdsByServerMessageId,
            previousWorkTracePresentationIdsByOwnerMessageId = workTraceIds,
        )
        val base = projectCanonicalEntries(sources)
        // Keep local handoff messages until their canonical message shows up in the snapshot.
        val pendingLocalMessages = previous
            .filterIsInstance<ChatEntry.FromYou>()
            .filter { entry ->
                val canonicalId = canonicalMessageIdByLocalHandoffOwnerId[entry.id]
                // A local message stays only if it is a listed handoff owner and its canonical
                // message is either unmapped or not yet in base. Example: owner local_1 mapped to
                // msg_9 is kept until base holds an entry with id msg_9, and is then dropped so
                // the message isn't shown twice.
                localHandoffOwnerIds.contains(entry.id) &&
                    (canonicalId == null || base.none { it.id == canonicalId })
            }
        // Pending local messages go after every canonical entry, including the pending interaction
        // card.
        val entries = base + pendingLocalMessages
        return entries.withLiveRecoveryPresentation(
            continuityStatus,
            awaitingLocalHandoff,
            snapshot.session.currentActivity,
            snapshot.session.sessionId,
            localHandoffOwnerIds.firstOrNull(),
        )
    }
}

/**
 * User messages without a turnId add nothing to the set.
 */
internal fun List<BuddyMessageModel>.tracedTurnIds(): Set<String> =
    asSequence()
        .filter { it.role == "user" && it.workTrace.isNotEmpty() }
        .mapNotNull { it.turnId }
        .toSet()

/**
 * Entries that are not work traces, and traces without an owner, are skipped; if two traces share
 * an owner, the later one wins.
 */
internal fun List<ChatEntry>.workTraceIdsByOwnerMessageId(): Map<String, String> =
    mapNotNull { entry ->
        val trace = entry as? ChatEntry.BuddyWorkTrace ?: return@mapNotNull null
        val ownerMessageId = trace.ownerMessageId ?: return@mapNotNull null
        ownerMessageId to trace.id
    }.toMap()

internal fun projectCanonicalEntries(sources: ConversationProjectionSources): List<ChatEntry> {
    // A missing or unparseable completedAt sorts as Long.MAX_VALUE, which puts that receipt after
    // all timed ones; ties break on id so the order stays stable.
    val standaloneResults = sources.receiptPlacement.standalone.sortedWith(
        compareBy<Receipt> { receipt ->
            receipt.completedAt?.toEpochMillisOrNull() ?: Long.MAX_VALUE
        }.thenBy { it.id },
    )
    var standaloneIndex = 0
    val entries = buildList {
        sources.snapshot.messages.forEach { message ->
            val timestamp = message.createdAt.toEpochMillisOrNull()
            // Merges by time: before each message, every remaining standalone receipt that
            // finished at or before that message is emitted. Example: receipts at 100 and 300 with
            // messages at 200 and 400 give R100, M200, R300, M400. A message whose time can't be
            // parsed flushes nothing, so those receipts wait for the next timed message.
            while (standaloneIndex < standaloneResults.size &&
                timestamp != null &&
                (standaloneResults[standaloneIndex].completedAt?.toEpochMillisOrNull() ?: Long.MAX_VALUE) <= timestamp
            ) {
                add(standaloneResults[standaloneIndex].toConversationResult())
                standaloneIndex += 1
            }
            addAll(projectDurableMessage(message, sources))
        }
        // Receipts that finished after the last message, or that have no usable time, go at the
        // end.
        standaloneResults.drop(standaloneIndex).forEach { add(it.toConversationResult()) }
    }
    // The card appears only when at least one pending item needs the person, and its id is built
    // from the session id.
    val pendingAttentionItems = sources.snapshot.pendingInteractions.items.filter { it.needsPerson() }
    val pendingInteractionCard = pendingAttentionItems.takeIf { it.isNotEmpty() }?.let { items ->
        ChatEntry.PendingInteractionCard(
            id = "pending_interactions_${sources.snapshot.session.sessionId}",
            interactions = items,
            primaryInteractionId = sources.snapshot.pendingInteractions.primaryInteractionId,
        )
    }
    return entries + listOfNotNull(pendingInteractionCard)
}

private fun projectDurableMessage(
    message: BuddyMessageModel,
    sources: ConversationProjectionSources,
): List<ChatEntry> {
    // Attachments for which ThreadMediaAttachment.from returns null are dropped.
    val attachments = message.attachments.mapNotNull { attachment ->
        ThreadMediaAttachment.from(attachment, sources.snapshot.session.accountId, message.sessionId)
    }
    val primaryEntries = when {
        // A user message yields its own entry and, when its work trace gives a ticker, a trace
        // entry that reuses its earlier id so that row keeps its identity.
        message.role == "user" -> listOf(
            ChatEntry.FromYou(
                id = message.messageId,
                text = message.text,
                timeLabel = message.createdAt.toShortLabel(),
                turnId = message.turnId,
                media = attachments,
                serverMessageId = message.messageId,
            ),
            message.workTrace.toBuddyTicker()?.let { ticker ->
                ChatEntry.BuddyWorkTrace(
                    id = sources.previousWorkTracePresentationIdsByOwnerMessageId[message.messageId]
                        ?: "work_trace_${message.messageId}",
                    ticker = ticker,
                    ownerMessageId = message.messageId,
                )
            },
        ).filterNotNull()
        // A system message with blank text produces no primary entry, but its day marker, receipts
        // and secret notice are still added below.
        message.isSystemMessage() -> message.text
            .takeIf(String::isNotBlank)
            ?.let { body ->
                listOf(ChatEntry.SystemNotice(id = message.messageId, text = body, turnId = message.turnId))
            }
            .orEmpty()
        else -> projectBuddyMessage(message, attachments, sources)
    }
    // For buddy messages the first carried receipt is folded into the buddy entry itself.
    val receiptResults = sources.receiptPlacement.byMessageId[message.messageId].orEmpty()
        .let { receipts -> if (message.role == "user" || message.isSystemMessage()) receipts else receipts.drop(1) }
        .map { it.toConversationResult() }
    // Entries for one message come in a fixed order: day marker, primary entries, separate
    // receipts, then the secret ingress notice.
    return listOfNotNull(sources.dayMarkers[message.messageId]) +
        primaryEntries +
        receiptResults +
        listOfNotNull(
            message.secretIngressNotice?.let { notice ->
                ChatEntry.SystemNotice(
                    id = "secret_notice_${message.messageId}",
                    text = notice.message,
                )
            },
        )
}

private fun projectBuddyMessage(
    message: BuddyMessageModel,
    attachments: List<ThreadMediaAttachment>,
    sources: ConversationProjectionSources,
): List<ChatEntry> {
    // An action id that is missing from currentActions gives no linked action, and so no ticker.
    val linkedAction = message.relatedActionId?.let(sources.actionsById::get)
    val turnHasTrace = message.turnId != null && message.turnId in sources.tracedTurnIds
    // This is the same first receipt that projectDurableMessage drops from its separate results,
    // so it is shown once, inside the reply.
    val linkedReceipt = sources.receiptPlacement.byMessageId[message.messageId]?.firstOrNull()
    return listOf(
        ChatEntry.FromBuddy(
            id = sources.previousBuddyPresentationIdsByServerMessageId[message.messageId] ?: message.messageId,
            text = message.text,
            ticker = linkedAction?.toBuddyTicker()?.takeUnless { turnHasTrace },
            receiptId = linkedReceipt?.id,
            timeLabel = message.createdAt.toShortLabel(),
            media = attachments,
            voiceMessageUnavailable = message.voiceMessageUnavailable,
            savedFiles = linkedReceipt?.whatWasSaved.orEmpty(),
            serverMessageId = message.messageId,
            webSources = message.webSources,
        ),
    )
}

/**
 * The result_ prefix keeps a receipt entry's id apart from message ids, because both kinds share
 * one list.
 */
private fun Receipt.toConversationResult(): ChatEntry.FromBuddy =
    ChatEntry.FromBuddy(id = "result_$id", text = headline, receiptId = id, timeLabel = finishedLabel, savedFiles = whatWasSaved)

/**
 * Returns next, except that where an entry equals the earlier one with the same class and id, the
 * earlier instance is used, so unchanged rows keep their object identity.
 */
fun reuseStableConversationEntries(
    previous: List<ChatEntry>,
    next: List<ChatEntry>,
): List<ChatEntry> {
    if (previous.isEmpty()) return next
    // When every position matches, the earlier list itself is returned.
    if (previous.size == next.size && previous.indices.all { index -> previous[index] == next[index] }) return previous
    // The class is part of the key because different entry kinds can share an id; when keys
    // repeat, the last entry is kept.
    val previousByIdentity = previous.associateBy { entry -> entry::class to entry.id }
    return next.map { candidate ->
        previousByIdentity[candidate::class to candidate.id]?.takeIf { it == candidate } ?: candidate
    }
}
