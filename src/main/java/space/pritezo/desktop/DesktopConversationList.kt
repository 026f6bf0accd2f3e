package space.pritezo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.model.MessageFeedbackVerdict

@Composable
fun DesktopConversationList(
    content: DesktopConversationListContent,
    actions: DesktopConversationListActions,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    onRequestFeedback: (String, MessageFeedbackVerdict) -> Unit,
    topContentInset: Dp,
    bottomContentInset: Dp,
    showEmptyHero: Boolean,
    emptyHeroOpening: String,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Null while the conversation is empty.
    val latestEntry = content.conversation.lastOrNull()
    val history = content.conversationHistory
    // The history control occupies one leading list item while it is shown.
    val historyItemCount = if (history.canLoadEarlier || history.loading || history.loadFailed) 1 else 0
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    // The tolerance scales with screen density, so 48.dp is 96 px at density 2.
    val nearLatestTolerancePx = with(LocalDensity.current) { 48.dp.roundToPx() }
    // Created once with the latest entry at first composition; later recompositions keep the same
    // state object.
    val state = remember { DesktopConversationListState(latestEntry) }
    // The reading position is captured once, when the list first enters composition.
    val initialReadingPosition = remember { content.readingPosition }
    // After the reader chooses to show the latest, restoration targets Latest instead of the saved
    // reading position.
    val restoration = desktopReadingRestoration(
        content.conversation,
        history,
        if (state.skipRestoration) DesktopReadingPosition.Latest else initialReadingPosition,
        content.initialConversationLoadComplete,
    )
    DesktopConversationInitialPositionEffect(
        content,
        restoration,
        historyItemCount,
        latestEntry,
        listState,
        state,
        actions,
    )
    DesktopConversationReaderPositionEffect(listState, state, nearLatestTolerancePx)
    DesktopReadingPositionPersistenceEffect(content, actions, listState, state)
    DesktopConversationFollowEffect(
        content.conversation,
        latestEntry,
        historyItemCount,
        animationsEnabled,
        listState,
        state,
    )
    Box(modifier = modifier) {
        DesktopConversationEntries(
            content,
            actions,
            listState,
            state,
            animationsEnabled,
            onExpandImage,
            activeVideo,
            onPlayVideo,
            onCloseVideo,
            onRequestFeedback,
            topContentInset,
            bottomContentInset,
            showEmptyHero,
            emptyHeroOpening,
            Modifier,
        )
        // Drawn after the entries, so the notice sits above the list at the top center.
        DesktopReadingRestorationNotice(
            restoration = restoration,
            onRetry = actions.onLoadEarlier,
            modifier = Modifier.align(Alignment.TopCenter),
            onShowLatest = remember(state) {
                {
                    // Targeting the latest message and clearing the settled flag together let the
                    // initial position be applied again, this time at the latest entry.
                    state.skipRestoration = true
                    state.initialConversationSettled = false
                }
            },
        )
    }
}
