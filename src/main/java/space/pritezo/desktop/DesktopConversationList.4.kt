package space.pritezo.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import space.pritezo.app.ui.model.ChatEntry

// Restores a saved scroll position onto a lazy list once its items are laid out, persists the
// reading position while the list settles, and maps the visible items back to a reading position.
suspend fun LazyListState.restoreConversationItem(
    index: Int,
    key: String,
    offset: Int,
) {
    // Scrolls without the offset first, so the item is laid out and its size can be read.
    scrollToItem(index)
    if (offset != 0) {
        val item = requireNotNull(
            snapshotFlow {
                layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
            }.first { it != null },
        )
        // A floor of 1 keeps the lower bound at or below zero, so coerceIn never gets a minimum
        // above its maximum.
        val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).coerceAtLeast(
            minimumValue = 1,
        )
        // Keeps the item at least partly on screen: with a 120 px item in an 800 px viewport, an
        // offset is clamped to -799..119.
        val safeOffset = offset.coerceIn(
            minimumValue = -viewportHeight + 1,
            maximumValue = (item.size - 1).coerceAtLeast(minimumValue = 0),
        )
        scrollToItem(index, safeOffset)
    }
    // Wait until the restored item is visible and no scroll is running.
    snapshotFlow {
        layoutInfo.visibleItemsInfo.any { it.key == key } && !isScrollInProgress
    }.first { it }
}

@Composable
private fun DesktopReadingPositionPersistenceEffect(
    content: DesktopConversationListContent,
    actions: DesktopConversationListActions,
    listState: LazyListState,
    state: DesktopConversationListState,
) {
    // The long-running collector reads the latest values without restarting the effect.
    val currentContent by rememberUpdatedState(newValue = content)
    val currentActions by rememberUpdatedState(newValue = actions)
    LaunchedEffect(listState, state.initialConversationSettled) {
        if (!state.initialConversationSettled) return@LaunchedEffect
        snapshotFlow {
            Triple(
                first = listState.firstVisibleItemIndex,
                second = listState.firstVisibleItemScrollOffset,
                third = listState.isScrollInProgress,
            )
        }.collect { (_, _, scrolling) ->
            if (scrolling || !state.initialConversationSettled) return@collect
            val position = listState.readingPosition(currentContent.conversation) ?: return@collect
            currentActions.onReadingPositionChanged(position)
        }
    }
}

/**
 * Items whose keys match no entry are skipped; returns null if none match.
 */
internal fun LazyListState.readingPosition(conversation: List<ChatEntry>): DesktopReadingPosition? =
    layoutInfo.visibleItemsInfo.firstNotNullOfOrNull { item ->
        conversation.firstOrNull { entry -> entry.id == item.key }
            ?.toDesktopReadingPosition(scrollOffset = -item.offset)
    }
