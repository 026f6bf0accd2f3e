package space.pritezo.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import space.pritezo.app.ui.model.ChatEntry

@Composable
private fun DesktopConversationReaderPositionEffect(
    listState: LazyListState,
    state: DesktopConversationListState,
    nearLatestTolerancePx: Int,
) {
    LaunchedEffect(state.initialConversationSettled, listState) {
        // Nothing is tracked until the first layout has settled; the effect restarts when that
        // changes.
        if (!state.initialConversationSettled) return@LaunchedEffect
        var scrollWasInProgress = false
        // Index and offset are in the key so each scroll step emits again, letting the null branch
        // re-check alignment even when isScrollInProgress stays the same.
        snapshotFlow {
            Triple(
                listState.isScrollInProgress,
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
            )
        }.collect { (isScrollInProgress, _, _) ->
            when (
                desktopConversationScrollSettlementAction(
                    scrollWasInProgress = scrollWasInProgress,
                    isScrollInProgress = isScrollInProgress,
                    pendingContentKey = state.deferredRestoreContentKey,
                )
            ) {
                DesktopConversationScrollSettlementAction.Start -> scrollWasInProgress = true
                DesktopConversationScrollSettlementAction.Apply -> {
                    scrollWasInProgress = false
                    state.deferredRestoreContentKey = null
                    state.restoringInitialOffset = false
                }
                DesktopConversationScrollSettlementAction.Settle -> {
                    scrollWasInProgress = false
                    state.readerFollowingLatest = false
                    val latestEntry = state.deferredLatestEntry
                    // A latest entry that changed during the gesture, with no restore pending, is
                    // marked as a programmatic follow.
                    if (latestEntry != state.previousLatestEntry && state.deferredRestoreContentKey == null) {
                        state.programmaticFollowInProgress = true
                    }
                }
                null -> {
                    state.readerFollowingLatest = desktopConversationReaderAlignedWithLatest(
                        readerFollowingLatest = state.readerFollowingLatest,
                        isScrollInProgress = isScrollInProgress,
                        programmaticFollowInProgress = state.programmaticFollowInProgress,
                        deferredLatestEntryId = state.deferredLatestEntry?.id,
                        previousLatestEntryId = state.previousLatestEntry?.id,
                        canScrollForward = listState.canScrollForward,
                        pendingContentKey = state.deferredRestoreContentKey,
                        firstVisibleItemIndex = listState.firstVisibleItemIndex,
                        countItemIndex = 1,
                        scrollOffsetPx = listState.firstVisibleItemScrollOffset,
                        nearLatestTolerancePx = nearLatestTolerancePx,
                    )
                }
            }
        }
    }
}

@Composable
private fun DesktopConversationFollowEffect(
    conversation: List<ChatEntry>,
    latestEntry: ChatEntry?,
    historyItemCount: Int,
    animationsEnabled: Boolean,
    listState: LazyListState,
    state: DesktopConversationListState,
) {
    LaunchedEffect(latestEntry, conversation.size, state.initialConversationSettled) {
        when (
            val followAction = desktopConversationFollowAction(
                initialSettled = state.initialConversationSettled,
                readerFollowingLatest = state.readerFollowingLatest,
                previousLatestEntryId = state.previousLatestEntry?.id,
                latestEntryId = latestEntry?.id,
                hasLatestEntryChanged = latestEntry != state.previousLatestEntry,
            )
        ) {
            // The entry is recorded so the next run compares against it.
            DesktopConversationFollowAction.None -> state.previousLatestEntry = latestEntry
            DesktopConversationFollowAction.Snap,
            DesktopConversationFollowAction.Animate,
            -> {
                state.programmaticFollowInProgress = true
                try {
                    // History rows come before conversation rows. With 3 history items and 5
                    // entries the target is 3 + 4 = 7; an empty conversation gives
                    // historyItemCount - 1.
                    val targetIndex = historyItemCount + conversation.lastIndex
                    if (followAction == DesktopConversationFollowAction.Animate) {
                        if (animationsEnabled) listState.animateScrollToItem(targetIndex) else listState.scrollToItem(targetIndex)
                    }
                    // Snap skips the scroll above and relies on tail alignment alone. When
                    // alignment reports failure, a plain scroll to the item is the fallback.
                    if (!alignConversationTailEnd(listState, targetIndex)) {
                        listState.scrollToItem(targetIndex)
                    }
                } finally {
                    // The finally block runs even when a new key cancels the scroll mid-way, so
                    // the programmatic flag is always cleared and the reader is treated as
                    // following the latest entry.
                    state.programmaticFollowInProgress = false
                    state.readerFollowingLatest = true
                    state.previousLatestEntry = latestEntry
                }
            }
        }
    }
}
