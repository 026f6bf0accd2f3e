package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
private fun DesktopConversationEntries(
    content: DesktopConversationListContent,
    actions: DesktopConversationListActions,
    listState: LazyListState,
    state: DesktopConversationListState,
    animationsEnabled: Boolean,
    onExpandImage: (String) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (String) -> Unit,
    onCloseVideo: () -> Unit,
    onRequestFeedback: (String, String) -> Unit,
    topContentInset: Dp,
    bottomContentInset: Dp,
    showEmptyHero: Boolean,
    emptyHeroOpening: String,
    modifier: Modifier,
) {
    val history = content.history
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(top = topContentInset, bottom = bottomContentInset),
    ) {
        // The load-earlier row stays visible while a load is running or has failed.
        if (history.canLoadEarlier || history.loading || history.loadFailed) {
            item(key = "load_earlier") {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Disabled while a load is running so a second request can't start; after a
                    // failure it is enabled again to retry.
                    VxbeTextButton(
                        onClick = actions.onLoadEarlier,
                        enabled = !history.loading,
                    ) {
                        // Failure is checked before loading, so the retry wording wins if both
                        // flags are set.
                        Text(
                            if (history.loadFailed) {
                                "Try earlier messages again"
                            } else if (history.loading) {
                                "Loading earlier messages\u2026"
                            } else {
                                "Load earlier messages"
                            },
                        )
                    }
                }
            }
        }
        val conversation = content.conversation
        if (conversation.isNotEmpty()) {
            // Keys are entry ids so rows keep their state and scroll position when earlier history
            // is prepended. Ids must be unique within the conversation, because duplicate keys
            // make LazyColumn throw.
            itemsIndexed(
                items = conversation,
                key = { _, entry -> entry.id },
            ) { index, entry ->
                DesktopConversationEntryAppearance(
                    entryId = entry.id,
                    isTail = index == conversation.lastIndex,
                    settled = state.initialPositionHandled,
                    seenEntryIds = state.seenEntryIds,
                    animationsEnabled = animationsEnabled,
                ) {
                    // Only the last entry gets a time label, matching the isTail test above.
                    DesktopConversationEntry(
                        entry = entry,
                        showTimeLabel = index == conversation.lastIndex,
                        content = content,
                        actions = actions,
                        onExpandImage = onExpandImage,
                        activeVideo = activeVideo,
                        onPlayVideo = onPlayVideo,
                        onCloseVideo = onCloseVideo,
                        onRequestFeedback = onRequestFeedback,
                    )
                }
            }
        } else if (showEmptyHero) {
            // Shown only when there are no entries; the load-earlier row can still appear above
            // it.
            item(key = "empty_conversation") {
                DesktopEmptyConversation(emptyHeroOpening)
            }
        }
    }
}
