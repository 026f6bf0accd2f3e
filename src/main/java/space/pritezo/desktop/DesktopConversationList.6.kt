package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import space.pritezo.app.ui.model.MessageFeedbackVerdict

// Waits one frame, then scrolls so the target item's end lines up with the viewport end.
// Returns false when the target item is not visible.
private suspend fun LazyListState.alignConversationTailEnd(targetIndex: Int): Boolean {
    // Waiting one frame lets layoutInfo reflect the latest layout pass, so newly added items and
    // their sizes are present rather than stale.
    withFrameNanos { }
    val layoutInfo = this.layoutInfo
    // Only items currently laid out in the viewport are searched, so an off-screen target gives
    // false and nothing scrolls.
    val tailItem = layoutInfo.visibleItemsInfo.firstOrNull { info ->
        info.index == targetIndex
    } ?: return false
    val overshootPx = desktopConversationTailOvershootPx(
        tailItemIndex = tailItem.index,
        targetIndex = targetIndex,
        itemOffsetPx = tailItem.offset,
        itemSizePx = tailItem.size,
        viewportEndOffsetPx = layoutInfo.viewportEndOffset,
    )
    // Only a positive overshoot scrolls; zero or negative leaves the list where it is.
    if (overshootPx > 0) {
        // scrollBy is only callable inside a scroll block, which takes the list's scroll mutex for
        // this adjustment.
        scroll { scrollBy(overshootPx.toFloat()) }
    }
    return true
}

@Composable
private fun DesktopConversationEntries(
    content: DesktopConversationListContent,
    actions: DesktopConversationListActions,
    listState: LazyListState,
    state: DesktopConversationListState,
    animationsEnabled: Boolean,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity?) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity?) -> Unit,
    onRequestFeedback: (String, MessageFeedbackVerdict) -> Unit,
    topContentInset: Dp,
    bottomContentInset: Dp,
    showEmptyHero: Boolean,
    emptyHeroOpening: String,
    modifier: Modifier,
) {
    val bridge = content.conversationHistory
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(
            start = VxbeDesktopSpacing.contentInset,
            top = topContentInset + VxbeDesktopSpacing.tight,
            end = VxbeDesktopSpacing.contentInset,
            bottom = bottomContentInset + VxbeDesktopSpacing.roomy,
        ),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.comfortable),
    ) {
        items(
            count = bridge.messages.size,
            key = { idx -> bridge.messages[idx].id },
            contentType = { bridge.messages[it] },
        ) { index ->
            val entry = bridge.messages[index]
            val isCurrent = bridge.currentMessageId == entry.id
            when (entry) {
                is DesktopUserMessageEntry -> {
                    // Remembered inside the item, so each user message keeps its own interaction
                    // state under its key.
                    val interactionState = rememberDesktopMessageInteractionState()
                    DesktopUserBubble(
                        bridge = bridge,
                        istate = entry,
                        animationsEnabled = animationsEnabled,
                        onCopyMessage = actions.onCopyMessage,
                        interactionState = interactionState,
                        isCurrent = isCurrent,
                        onSelectMessage = actions.onSelectMessage,
                        onEditUserTurn = { turnIndex ->
                            if (!state.composerGeneration.state.isGenerating) {
                                // Edits are dropped while a generation is running, so a turn
                                // cannot be changed mid-stream.
                                actions.onEditUserTurn(turnIndex)
                            }
                        },
                        onRequestDelete = { id -> state.onRequestDelete(id, bridge) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                is DesktopAssistantMessageEntry -> {
                    DesktopAssistantBubble(
                        bridge = bridge,
                        istate = entry,
                        isLatestMessage = index == bridge.messages.lastIndex,
                        isStreaming = state.composerGeneration.state.isGenerating && bridge.pendingMessageId == entry.id,
                        animationsEnabled = animationsEnabled,
                        onExpandImage = onExpandImage,
                        activeVideo = activeVideo,
                        onPlayVideo = onPlayVideo,
                        onCloseVideo = onCloseVideo,
                        onRequestFeedback = onRequestFeedback,
                        onRetry = actions.onRetryAssistant,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                is DesktopSystemMessageEntry -> {
                    DesktopSystemBubble(
                        entry = entry,
                        animationsEnabled = animationsEnabled,
                        onRetryGeneration = actions.onRetryGeneration,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        if (showEmptyHero) {
            // The hero is appended after all messages, with a fixed key and its own content type.
            item(key = "desktop-empty-conversation-hero", contentType = "empty-hero") {
                DesktopEmptyConversationHero(
                    opening = emptyHeroOpening,
                    animationsEnabled = animationsEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(VxbeDesktopSpacing.roomy),
                )
            }
        }
    }
}
