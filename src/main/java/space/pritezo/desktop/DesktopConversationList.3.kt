package space.pritezo.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import space.pritezo.app.ui.model.ChatEntry

// Restores the reading position of the desktop conversation list once the conversation has loaded.
@Composable
private fun DesktopConversationInitialPositionEffect(
    content: DesktopConversationListContent,
    restoration: DesktopReadingRestoration,
    historyItemCount: Int,
    latestEntry: ChatEntry?,
    listState: LazyListState,
    state: DesktopConversationListState,
    actions: DesktopConversationListActions,
) {
    // Lets the running effect call the newest actions without restarting.
    val currentActions by rememberUpdatedState(actions)
    val entryIds = remember(content.conversation) { content.conversation.map { it.id } }
    LaunchedEffect(restoration, entryIds, content.conversationHistory) {
        if (state.initialConversationSettled) return@LaunchedEffect
        when (restoration) {
            DesktopReadingRestoration.Missing -> {
                settleConversationPosition(
                    restoration = DesktopReadingRestoration.Scroll(
                        index = entryIds.lastIndex,
                        offset = 0,
                        followingLatest = false,
                    ),
                    entryIds = entryIds,
                    historyItemCount = historyItemCount,
                    listState = listState,
                    state = state,
                )
                // Runs after settling, which turns persistence on, so the default bottom position
                // is not saved as a reading position.
                state.persistPosition = false
                state.previousLatestEntry = latestEntry
                currentActions.onInitialConversationRendered()
            }

            is DesktopReadingRestoration.Scroll -> {
                settleConversationPosition(
                    restoration = restoration,
                    entryIds = entryIds,
                    historyItemCount = historyItemCount,
                    listState = listState,
                    state = state,
                )
                state.previousLatestEntry = latestEntry
                currentActions.onInitialConversationRendered()
            }

            DesktopReadingRestoration.LoadEarlier -> {
                currentActions.onInitialConversationRendered()
                // Avoids requesting another page while one is loading.
                if (!content.conversationHistory.loading) {
                    currentActions.onLoadEarlier()
                }
            }

            DesktopReadingRestoration.RetryEarlier -> {
                currentActions.onInitialConversationRendered()
            }

            DesktopReadingRestoration.Waiting -> Unit
        }
    }
}

// Waits until all history and conversation items are laid out, scrolls to the target entry
// and waits one frame before marking the initial position as settled.
private suspend fun settleConversationPosition(
    restoration: DesktopReadingRestoration.Scroll,
    entryIds: List<String>,
    historyItemCount: Int,
    listState: LazyListState,
    state: DesktopConversationListState,
) {
    // Null when the index is out of range, such as -1 for an empty conversation; the list then
    // stays unscrolled but is still marked settled.
    val anchorId = entryIds.getOrNull(restoration.index)
    // Entries follow the history items: with 3 history items and index 4 the target is list index
    // 7, and this waits for at least 3 plus the entry count.
    snapshotFlow { listState.layoutInfo.totalItemsCount }
        .first { itemCount -> itemCount >= historyItemCount + entryIds.size }
    if (anchorId != null) {
        state.programmaticFollowInProgress = true
        try {
            listState.restoreConversationItem(
                index = historyItemCount + restoration.index,
                key = anchorId,
                offset = restoration.offset,
            )
        } finally {
            // Cleared in finally so a cancelled effect does not leave the flag set.
            state.programmaticFollowInProgress = false
        }
    }
    // Lets the scroll reach a frame before following and persistence are enabled.
    withFrameNanos { }
    state.readerFollowingLatest = restoration.followingLatest
    state.persistPosition = true
    state.initialConversationSettled = true
}
