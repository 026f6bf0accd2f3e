/*
 * Decides how a saved reading position is restored in a desktop conversation, and turns entries
 * into such positions. Restoration checks readiness and Latest first, then looks the message up;
 * if it is absent, history state picks retry, load earlier, or missing.
 */
package space.pritezo.desktop

import space.pritezo.app.data.ConversationHistoryState
import space.pritezo.app.ui.model.ChatEntry

fun desktopReadingRestoration(
    conversation: List<ChatEntry>,
    history: ConversationHistoryState,
    position: DesktopReadingPosition,
    ready: Boolean
): DesktopReadingRestoration = when {
    !ready -> DesktopReadingRestoration.Waiting
    // Latest pins to the last entry with zero offset.
    position is DesktopReadingPosition.Latest ->
        DesktopReadingRestoration.Scroll(conversation.lastIndex, 0, true)
    else -> {
        val target = desktopReadingPositionIndex(conversation, position)
        if (target != null && position is DesktopReadingPosition.Message) {
            DesktopReadingRestoration.Scroll(target, position.offset, false)
        } else {
            // A failed load wins over the others; a load in progress also gives LoadEarlier, so
            // Missing is reached only when no earlier page can come.
            when {
                history.loadFailed -> DesktopReadingRestoration.RetryEarlier
                history.canLoadEarlier || history.loading ->
                    DesktopReadingRestoration.LoadEarlier
                else -> DesktopReadingRestoration.Missing
            }
        }
    }
}

/**
 * Both the id and the trace flag must match, since a trace carries its owner's id. For id m1 with
 * workTrace false, the owner message matches, not its trace; no match gives null.
 */
fun desktopReadingPositionIndex(
    conversation: List<ChatEntry>,
    position: DesktopReadingPosition
): Int? = (position as? DesktopReadingPosition.Message)
    ?.let { target ->
        conversation.indexOfFirst { entry -> entry.canonicalReadingId() == target.messageId &&
            (entry is ChatEntry.BuddyWorkTrace) == target.workTrace
        }
    }
    ?.takeIf { it >= 0 }

fun ChatEntry.toDesktopReadingPosition(offset: Int): DesktopReadingPosition.Message? =
    canonicalReadingId()?.let {
        DesktopReadingPosition.Message(
            messageId = it,
            offset = offset,
            workTrace = this is ChatEntry.BuddyWorkTrace
        )
    }

// Work traces are anchored to the message that owns them; entries without a server id cannot be restored.
private fun ChatEntry.canonicalReadingId(): String? = when (this) {
    is ChatEntry.FromYou -> serverMessageId
    is ChatEntry.FromBuddy -> serverMessageId
    is ChatEntry.BuddyWorkTrace -> ownerMessageId
    is ChatEntry.DayMarker, is ChatEntry.PendingInteractionCard, is ChatEntry.SystemNotice -> null
}
