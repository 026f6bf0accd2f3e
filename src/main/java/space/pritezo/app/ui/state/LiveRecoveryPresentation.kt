/*
 * Rebuilds a chat transcript for display while a live session is in progress or being recovered.
 * It first removes any live-projection entries left from an earlier pass. It then decides whether
 * to show a streaming buddy reply and a progress ticker entry, and inserts them right after the
 * user message that owns the current turn, or at the end of the list. The ticker line is chosen in
 * a fixed order: recovering, resuming, session activity, then a line that waits for the first
 * update. The stream entry keeps its id across repeated rebuilds for the same request.
 */
package space.pritezo.app.ui.state

import java.util.Locale
import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.LiveStreamingResponse
import space.pritezo.app.ui.model.BuddyTicker
import space.pritezo.app.ui.model.BuddyTickerEvent
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.ProgressHintPolicy
import space.pritezo.app.ui.model.isLiveProjection

internal const val RECOVERING_TICKER_LINE = "Getting back on track"
internal const val RESUMING_STREAM_TICKER_LINE = "Catching up"
internal const val ACTIVE_RESPONSE_TICKER_LINE = "Putting your answer together"

private const val LIVE_PROGRESS_ENTRY_PREFIX = "live_progress_"
private const val LIVE_STREAM_ENTRY_PREFIX = "live_stream_"

// Lower-cased session activity lines that are not shown as live progress.
private val passiveSessionActivityLines = setOf("replied", "heard from you")

internal fun List<ChatEntry>.withLiveRecoveryPresentation(
    status: LiveSessionContinuityStatus,
    awaitingLocalHandoff: Boolean = false,
    sessionActivity: String? = null,
    conversationOwnerId: String? = null,
    localHandoffOwnerId: String? = null,
): List<ChatEntry> {
    // The old live stream is captured before stripping, so that its id can be reused when the
    // request has not changed.
    val previousLiveStream = filterIsInstance<ChatEntry.FromBuddy>()
        .lastOrNull { it.liveProjection && it.liveRequestId != null }
    val withoutLive = withoutLivePresentation()
    val streamingResponse = status.visibleStreamingResponse(withoutLive)
    val progress = status.currentProgressPresentation(
        awaitingLocalHandoff = awaitingLocalHandoff,
        sessionActivity = sessionActivity,
        hasStreamingResponse = streamingResponse != null,
    )
    val streamEntry = streamingResponse?.toLiveChatEntry(previousLiveStream, progress?.line)
    val ownerMessage = withoutLive.liveProgressOwner(
        activeRequestId = status.activeRequestId,
        localHandoffOwnerId = localHandoffOwnerId,
    )
    val liveProgressOwnerId = ownerMessage?.id
    // If the owner already has a non-live work trace, the live ticker is dropped so that two
    // traces for one turn are not shown.
    val hasDurableTrace = liveProgressOwnerId != null &&
        withoutLive.any { it is ChatEntry.BuddyWorkTrace && !it.liveProjection && it.ownerMessageId == liveProgressOwnerId }
    val progressEntry = progress
        ?.takeUnless { hasDurableTrace }
        ?.toLiveProgressEntry(
            conversationOwnerId = conversationOwnerId,
            activeRequestId = status.activeRequestId,
            ownerMessageId = liveProgressOwnerId,
        )
    if (streamEntry == null && progressEntry == null) return withoutLive
    val insertAt = withoutLive.livePresentationInsertionIndex(progressOwnerId = liveProgressOwnerId)
    return withoutLive.toMutableList().apply {
        // The progress entry goes before the stream entry. For example, with insertAt 3 both
        // entries present give progress at 3 and stream at 4. A lone entry goes at 3.
        listOfNotNull(progressEntry, streamEntry).forEachIndexed { offset, entry ->
            add(insertAt + offset, entry)
        }
    }
}

private fun List<ChatEntry>.withoutLivePresentation(): List<ChatEntry> {
    // Returns the same list instance when there is nothing to remove.
    if (none { it.isLiveProjection }) return this
    return filterNot { it.isLiveProjection }
}

private val ChatEntry.isLiveProjection: Boolean
    get() = when (this) {
        is ChatEntry.FromBuddy -> liveProjection
        is ChatEntry.BuddyWorkTrace -> liveProjection
        is ChatEntry.FromYou,
        is ChatEntry.PendingInteractionCard,
        is ChatEntry.SystemNotice,
        is ChatEntry.DayMarker,
        -> false
    }

private fun LiveSessionContinuityStatus.visibleStreamingResponse(
    conversation: List<ChatEntry>,
): LiveStreamingResponse? {
    val streaming = streamingResponse ?: return null
    // With no user message this is -1, so drop(0) searches the whole conversation for the buddy
    // reply.
    val latestUserMessageIndex = conversation.indexOfLast { it is ChatEntry.FromYou }
    val canonicalBuddyResponse = conversation
        .drop(latestUserMessageIndex + 1)
        .filterIsInstance<ChatEntry.FromBuddy>()
        .lastOrNull()
    val settledByPublicNotice = conversation.any {
        it is ChatEntry.SystemNotice && it.turnId == streaming.requestId
    }
    if (!streaming.visible || streaming.text.isEmpty()) return null
    val streamMessageId = streaming.messageId
    val alreadyInTranscript = streamMessageId?.let { messageId ->
        conversation.any { entry ->
            entry.id == messageId || (entry is ChatEntry.FromBuddy && entry.serverMessageId == messageId)
        }
    } == true
    // The stream is hidden in three cases: its message id already appears as an entry id or buddy
    // server id, it is completed and matches the last buddy reply after the latest user message,
    // or a system notice carries its request id as turn id.
    if (alreadyInTranscript ||
        (streaming.completed && canonicalBuddyResponse?.text == streaming.text) ||
        settledByPublicNotice
    ) {
        return null
    }
    return streaming
}

private fun List<ChatEntry>.livePresentationInsertionIndex(progressOwnerId: String?): Int {
    val progressOwnerIndex = progressOwnerId
        ?.let { ownerId -> indexOfLast { it.id == ownerId } }
        ?: -1
    // When there is no owner, or it is not in the list, the live entries are appended at the end.
    return if (progressOwnerIndex >= 0) progressOwnerIndex + 1 else size
}

private fun List<ChatEntry>.liveProgressOwner(
    activeRequestId: String?,
    localHandoffOwnerId: String?,
): ChatEntry.FromYou? {
    val userEntries = filterIsInstance<ChatEntry.FromYou>()
    // An active request decides the owner on its own, even when no entry matches it.
    if (activeRequestId != null) {
        return userEntries.lastOrNull { entry -> entry.turnId == activeRequestId }
    }
    // Used only when no request is active; it takes the first user entry whose id matches.
    return localHandoffOwnerId?.let { ownerId ->
        userEntries.firstOrNull { entry -> entry.id == ownerId }
    }
}

private fun LiveSessionContinuityStatus.currentProgressPresentation(
    awaitingLocalHandoff: Boolean,
    sessionActivity: String?,
    hasStreamingResponse: Boolean,
): LiveProgressPresentation? {
    // Session activity counts only while a request is active.
    val sessionProgressLine = sessionActivity
        .takeIf { activeRequestId != null }
        .toLiveSessionProgressLine()
    return when {
        recoveringTurn -> LiveProgressPresentation(RECOVERING_TICKER_LINE)
        resumingStream -> LiveProgressPresentation(RESUMING_STREAM_TICKER_LINE)
        sessionProgressLine != null -> LiveProgressPresentation(sessionProgressLine)
        // The waiting line appears only when nothing is streaming yet.
        !hasStreamingResponse &&
            (activeRequestId != null || awaitingLocalHandoff) -> LiveProgressPresentation(
            line = ACTIVE_RESPONSE_TICKER_LINE,
            waitingForFirstUpdate = true,
        )
        else -> null
    }
}

private fun LiveStreamingResponse.toLiveChatEntry(
    previousLiveStream: ChatEntry.FromBuddy?,
    currentProgressLine: String?,
): ChatEntry.FromBuddy {
    val stablePresentationId = previousLiveStream
        ?.takeIf { entry -> entry.liveRequestId == requestId }
        ?.id
    // The id comes from the earlier presentation id for the same request, else the server message
    // id, else the prefix plus the request id, for example "live_stream_r1".
    val presentationId = stablePresentationId ?: messageId ?: "$LIVE_STREAM_ENTRY_PREFIX$requestId"
    return ChatEntry.FromBuddy(
        id = presentationId,
        text = text,
        streaming = writing && !completed && currentProgressLine == null,
        serverMessageId = messageId,
        liveProjection = true,
        liveRequestId = requestId,
    )
}

private fun LiveProgressPresentation.toLiveProgressEntry(
    conversationOwnerId: String?,
    activeRequestId: String?,
    ownerMessageId: String?,
): ChatEntry.BuddyWorkTrace {
    // The id is scoped by conversation owner, else the active request, else a fixed handoff key,
    // giving one ticker per scope, for example "live_progress_local_handoff".
    val scope = conversationOwnerId ?: activeRequestId ?: "local_handoff"
    return ChatEntry.BuddyWorkTrace(
        id = "$LIVE_PROGRESS_ENTRY_PREFIX$scope",
        ticker = recoveryTicker(this),
        ownerMessageId = ownerMessageId,
        liveProjection = true,
        liveRequestId = activeRequestId,
    )
}

private fun recoveryTicker(presentation: LiveProgressPresentation) = BuddyTicker(
    currentLine = presentation.line,
    elapsedLabel = "now",
    events = listOf(BuddyTickerEvent(presentation.line, "now", active = true)),
    waitingForFirstUpdate = presentation.waitingForFirstUpdate,
)

private fun String?.toLiveSessionProgressLine(): String? {
    // Trims the text, then rejects blank lines and passive lines case-insensitively; for example,
    // "  Replied " yields null.
    val activeCandidate = this
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { candidate -> candidate.lowercase(Locale.ROOT) !in passiveSessionActivityLines }
    return activeCandidate?.let(ProgressHintPolicy::resolveTickerLine)
}
