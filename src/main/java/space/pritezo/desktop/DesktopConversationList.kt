/*
 * Renders the desktop conversation as one lazy column: an optional history row first, then one
 * item per chat entry, or an empty-state hero when there are no entries, with a notice overlaid
 * when a saved place can't be reached directly. Several effects coordinate through one
 * DesktopConversationListState and one LazyListState. The initial-position effect scrolls to the
 * saved reading position and then marks the list settled. Only after that do the effects that
 * track whether the reader is near the latest entry, report the reading position when scrolling
 * stops, and follow new entries to the tail start working. The programmaticFollowInProgress flag
 * keeps automatic scrolls from being mistaken for the reader's own scrolling.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.MessageFeedbackVerdict
import space.pritezo.app.ui.state.QuickCheckSubmissionState

@Composable
internal fun DesktopConversationList(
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
    // This single list state is shared by the LazyColumn and every effect below, so all scrolling
    // and position checks refer to the same list.
    val listState = rememberLazyListState()
    // This is null for an empty conversation. The follow effect compares it by equality, so an
    // entry whose content changes under the same id still counts as a change.
    val latestEntry = content.conversation.lastOrNull()
    val history = content.conversationHistory
    // The history control occupies one leading list item while it is shown.
    val historyItemCount = if (history.canLoadEarlier || history.loading || history.loadFailed) 1 else 0
    // The setting is read once per list lifetime; a change while the list is shown is not picked
    // up.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    // 48dp is turned into pixels at the current density; at density 2 that gives a 96 px tolerance
    // for being near the latest entry.
    val nearLatestTolerancePx = with(LocalDensity.current) { 48.dp.roundToPx() }
    // The state object is created once and kept across recompositions. It holds the flags that the
    // effects use to coordinate, seeded with the first latest entry.
    val state = remember { DesktopConversationListState(latestEntry) }
    // The reading position is captured once, when the list first enters composition.
    val initialReadingPosition = remember { content.readingPosition }
    // The restoration is recomputed on every composition. Once the reader has pressed Latest,
    // skipRestoration replaces the saved position with Latest.
    val restoration = desktopReadingRestoration(
        content.conversation,
        history,
        if (state.skipRestoration) DesktopReadingPosition.Latest else initialReadingPosition,
        content.initialConversationLoadComplete,
    )
    // Within this file, this effect is the only one that completes the initial settle. The effects
    // after it do nothing until initialConversationSettled is true.
    DesktopConversationInitialPositionEffect(
        content,
        restoration,
        historyItemCount,
        latestEntry,
        listState,
        state,
        actions,
    )
    // This effect keeps readerFollowingLatest current from the reader's own scrolling once the
    // list has settled.
    DesktopConversationReaderPositionEffect(listState, state, nearLatestTolerancePx)
    // This effect reports the reading position to the caller each time scrolling comes to rest.
    DesktopReadingPositionPersistenceEffect(content, actions, listState, state)
    // This effect scrolls to the tail when new entries arrive and the reader was following the
    // latest.
    DesktopConversationFollowEffect(
        content.conversation,
        latestEntry,
        historyItemCount,
        animationsEnabled,
        listState,
        state,
    )
    // The Box lets the restoration notice sit above the list at the top centre without taking
    // space from it.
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
        DesktopReadingRestorationNotice(
            restoration = restoration,
            onRetry = actions.onLoadEarlier,
            modifier = Modifier.align(Alignment.TopCenter),
            onShowLatest = remember(state) {
                {
                    // The next restoration is computed as Latest. Clearing the settled flag lets
                    // the initial-position effect run again, and it pauses the settled-gated
                    // effects until the list settles at the new target.
                    state.skipRestoration = true
                    state.initialConversationSettled = false
                }
            },
        )
    }
}

private const val DESKTOP_EARLIER_HISTORY_RECEIPT_TAG = "DesktopEarlierHistoryReceipt"

private val DesktopConversationStartLabelHeight = 16.dp

private val DESKTOP_READING_RESTORATION_SCROLL_INACTIVE_RELEASE_NANOS =
    750_000_000L

@Composable
private fun DesktopReadingRestorationNotice(
    restoration: DesktopReadingRestoration,
    onRetry: () -> Unit,
    modifier: Modifier,
    onShowLatest: () -> Unit,
) {
    // Waiting and Scroll show nothing. A message appears only when the saved place needs loading,
    // failed to load, or no longer exists.
    val message = when (restoration) {
        DesktopReadingRestoration.Waiting,
        is DesktopReadingRestoration.Scroll -> null
        DesktopReadingRestoration.LoadEarlier -> "Finding where you left off…"
        DesktopReadingRestoration.RetryEarlier -> "Your earlier messages couldn't load. Your place is saved."
        DesktopReadingRestoration.Missing -> "That saved place is no longer in this conversation."
    }
    if (message != null) {
        Row(
            modifier = modifier.background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = VxbeDesktopSpacing.contentInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message,
                modifier = Modifier.weight(1f, fill = false),
                style = VxbeDesktopType.interfaceMeta,
            )
            // Retry is offered only after a failed load, and it calls the same load-earlier action
            // as the history row.
            if (restoration is DesktopReadingRestoration.RetryEarlier) {
                VxbeTextButton(onClick = onRetry) {
                    Text("Retry")
                }
            }
            // Latest appears with every message, so the reader can always leave a restoration that
            // is pending, failed or missing.
            VxbeTextButton(onClick = onShowLatest) {
                Text("Latest")
            }
        }
    }
}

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
    // The launched coroutine reads the newest callbacks through this delegate without restarting
    // whenever the actions object changes.
    val currentActions by rememberUpdatedState(actions)
    // The id list is rebuilt only when the conversation list instance changes. Because effect keys
    // are compared by equality, a new list with the same ids does not restart the effect.
    val entryIds = remember(content.conversation) { content.conversation.map { it.id } }
    // The effect restarts whenever the restoration, the entry ids or the history state changes.
    // Once the list has settled, each restart returns immediately.
    LaunchedEffect(restoration, entryIds, content.conversationHistory) {
        if (state.initialConversationSettled) return@LaunchedEffect
        when (restoration) {
            // When the saved entry is gone, the list falls back to the last entry at offset 0 and
            // is not treated as following the latest. With an empty conversation the index is -1,
            // so no scroll happens but the list still settles.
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
                // This overrides the true that settleConversationPosition just set, so the
                // persistence effect reports nothing after settling at the fallback spot.
                state.persistPosition = false
                // Recording the entry on screen at restore time lets the follow effect react only
                // to entries that arrive after this point.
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

            // The list is reported as rendered so the UI can show the notice, and one earlier page
            // is requested. The history change that follows restarts this effect with a new
            // restoration.
            DesktopReadingRestoration.LoadEarlier -> {
                currentActions.onInitialConversationRendered()
                // Skipping the request while a load is already running stops a restart during
                // loading from asking for the same page twice.
                if (!content.conversationHistory.loading) {
                    currentActions.onLoadEarlier()
                }
            }

            // After a failed load nothing further happens automatically; the Retry button in the
            // notice starts the next attempt.
            DesktopReadingRestoration.RetryEarlier -> {
                currentActions.onInitialConversationRendered()
            }

            // Nothing is done yet; the effect runs again when restoration, ids or history change.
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
    // getOrNull turns an out-of-range index, such as -1 for an empty conversation, into null, so
    // scrolling is skipped but the settle still finishes.
    val anchorId = entryIds.getOrNull(restoration.index)
    // Suspends until the list knows about every item. For example, with a history row and 20
    // entries it waits for a total of at least 21.
    snapshotFlow { listState.layoutInfo.totalItemsCount }
        .first { itemCount -> itemCount >= historyItemCount + entryIds.size }
    if (anchorId != null) {
        // While this flag is set, the reader-position effect ignores scroll emissions. The finally
        // block clears it even if the coroutine is cancelled partway.
        state.programmaticFollowInProgress = true
        try {
            // Entry indices are shifted by the history row when it is shown; entry 5 becomes list
            // item 6.
            listState.restoreConversationItem(
                index = historyItemCount + restoration.index,
                key = anchorId,
                offset = restoration.offset,
            )
        } finally {
            state.programmaticFollowInProgress = false
        }
    }
    // Waiting one frame lets the restored layout be drawn before the flags flip and the
    // settled-gated effects start reading it.
    withFrameNanos { }
    state.readerFollowingLatest = restoration.followingLatest
    state.persistPosition = true
    state.initialConversationSettled = true
}

// Restores a saved scroll position onto a lazy list once its items are laid out, persists the
// reading position while the list settles, and maps the visible items back to a reading position.
suspend fun LazyListState.restoreConversationItem(
    index: Int,
    key: String,
    offset: Int,
) {
    // The first scroll uses offset 0 to bring the item into layout so its measured size is known
    // before the saved offset is applied.
    scrollToItem(index)
    if (offset != 0) {
        // first waits for a non-null match, so requireNotNull cannot fail here.
        val item = requireNotNull(
            snapshotFlow {
                layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
            }.first { it != null },
        )
        // The height is kept at 1 or more so the clamp range below is never inverted.
        val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).coerceAtLeast(
            minimumValue = 1,
        )
        // The clamp keeps at least part of the item in view. With an 800 px viewport and a 300 px
        // item, an offset of 500 becomes 299 and an offset of -1000 becomes -799.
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
    // The collector runs for a long time, so it reads the newest conversation and callbacks
    // through these delegates instead of restarting.
    val currentContent by rememberUpdatedState(newValue = content)
    val currentActions by rememberUpdatedState(newValue = actions)
    // The effect restarts each time the settled flag flips and does nothing while the list is
    // unsettled.
    LaunchedEffect(listState, state.initialConversationSettled) {
        if (!state.initialConversationSettled) return@LaunchedEffect
        // Index and offset are included so each change of position emits, and the emission when
        // isScrollInProgress turns false triggers a report.
        snapshotFlow {
            Triple(
                first = listState.firstVisibleItemIndex,
                second = listState.firstVisibleItemScrollOffset,
                third = listState.isScrollInProgress,
            )
        }.collect { (_, _, scrolling) ->
            if (scrolling || !state.initialConversationSettled || !state.persistPosition) return@collect
            // The result is null when no visible item is a conversation entry, for example when
            // only the history row is on screen.
            val position = listState.readingPosition(currentContent.conversation) ?: return@collect
            currentActions.onReadingPositionChange(position)
        }
    }
}

/**
 * Visible items are walked from the top, and the first one whose key matches an entry id is
 * chosen; the history row and the empty hero never match. The offset is negated, so an item whose
 * top sits 120 px above the viewport start gives 120.
 */
internal fun LazyListState.readingPosition(conversation: List<ChatEntry>): DesktopReadingPosition? =
    layoutInfo.visibleItemsInfo.firstNotNullOfOrNull { item ->
        conversation.firstOrNull { entry -> entry.id == item.key }
            ?.toDesktopReadingPosition(offset = -item.offset)
    }

@Composable
private fun DesktopConversationReaderPositionEffect(
    listState: LazyListState,
    state: DesktopConversationListState,
    nearLatestTolerancePx: Int,
) {
    // The collector is keyed on the settled flag, so it starts after the initial restore and stops
    // when Latest clears the flag.
    LaunchedEffect(state.initialConversationSettled, listState) {
        if (!state.initialConversationSettled) return@LaunchedEffect
        // Index and offset are in the key so each scroll step emits again, letting the reader's
        // place be re-checked even when isScrollInProgress stays the same.
        snapshotFlow {
            Triple(
                listState.isScrollInProgress,
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
            )
        }.collect { (_, _, _) ->
            // A programmatic follow keeps the reader at the latest; only the reader's own
            // scrolling moves them away from it.
            if (state.programmaticFollowInProgress) return@collect
            // The bottom edge of the last visible item is its offset plus its size. Both values
            // are null when nothing is visible, and the decision is left to
            // desktopConversationIsNearLatest.
            val layoutInfo = listState.layoutInfo
            val tailItem = layoutInfo.visibleItemsInfo.lastOrNull()
            state.readerFollowingLatest = desktopConversationIsNearLatest(
                totalItems = layoutInfo.totalItemsCount,
                tailItemIndex = tailItem?.index,
                tailItemBottomOffset = tailItem?.let { it.offset + it.size },
                viewportEndOffset = layoutInfo.viewportEndOffset,
                tolerancePx = nearLatestTolerancePx,
            )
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
    // The effect restarts when the latest entry changes by equality, when the entry count changes,
    // or when the list settles.
    LaunchedEffect(latestEntry, conversation.size, state.initialConversationSettled) {
        // Whether to stay put, snap or animate is decided by desktopConversationFollowAction from
        // the stored flags and the previous and current latest entries.
        when (
            val followAction = desktopConversationFollowAction(
                initialConversationSettled = state.initialConversationSettled,
                readerFollowingLatest = state.readerFollowingLatest,
                previousLatestEntryId = state.previousLatestEntry?.id,
                latestEntryId = latestEntry?.id,
                latestEntryContentChanged = latestEntry != state.previousLatestEntry,
            )
        ) {
            // Recording the entry means the next change is compared against what is on screen now.
            DesktopConversationFollowAction.None -> state.previousLatestEntry = latestEntry
            DesktopConversationFollowAction.Snap,
            DesktopConversationFollowAction.Animate,
            -> {
                // The flag keeps the reader-position effect from treating this automatic scroll as
                // the reader moving away.
                state.programmaticFollowInProgress = true
                try {
                    // This is the list index of the last entry, counting the history row when it
                    // is shown.
                    val targetIndex = historyItemCount + conversation.lastIndex
                    // Animate first brings the tail into view, with animation only when animations
                    // are enabled. Snap goes straight to the end alignment.
                    if (followAction == DesktopConversationFollowAction.Animate) {
                        if (animationsEnabled) listState.animateScrollToItem(targetIndex) else listState.scrollToItem(targetIndex)
                    }
                    // When the tail is not visible after a frame, a plain jump to it is used
                    // instead.
                    if (!listState.alignConversationTailEnd(targetIndex)) {
                        listState.scrollToItem(targetIndex)
                    }
                } finally {
                    // The finally block runs even when a newer entry cancels this scroll, so the
                    // flags are always reset and the reader is marked as following the latest.
                    state.programmaticFollowInProgress = false
                    state.readerFollowingLatest = true
                    state.previousLatestEntry = latestEntry
                }
            }
        }
    }
}

// Waits one frame, then scrolls so the target item's end lines up with the viewport end.
// Returns false when the target item is not visible.
private suspend fun LazyListState.alignConversationTailEnd(targetIndex: Int): Boolean {
    // The frame wait lets layoutInfo reflect the preceding scroll before the tail is measured.
    withFrameNanos { }
    val layoutInfo = this.layoutInfo
    val tailItem = layoutInfo.visibleItemsInfo.firstOrNull { info ->
        info.index == targetIndex
    } ?: return false
    // A positive result means the tail ends below the viewport end; for example, 40 scrolls the
    // list forward by 40 px.
    val overshootPx = desktopConversationTailOvershootPx(
        tailItemIndex = tailItem.index,
        expectedTailIndex = targetIndex,
        tailItemOffset = tailItem.offset,
        tailItemSize = tailItem.size,
        viewportEndOffset = layoutInfo.viewportEndOffset,
    )
    if (overshootPx > 0) {
        // Running inside scroll marks a scroll in progress, so the persistence effect waits for it
        // to finish before reporting.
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
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    onRequestFeedback: (String, MessageFeedbackVerdict) -> Unit,
    topContentInset: Dp,
    bottomContentInset: Dp,
    showEmptyHero: Boolean,
    emptyHeroOpening: String,
    modifier: Modifier,
) {
    val history = content.conversationHistory
    // The insets become content padding, so entries can scroll under the top and bottom chrome
    // while the first and last items stay clear of it.
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(top = topContentInset, bottom = bottomContentInset),
    ) {
        // The load-earlier row stays visible while a load is running or has failed.
        if (history.canLoadEarlier || history.loading || history.loadFailed) {
            // The fixed key gives the history row its own identity, separate from the entry-id
            // keys below.
            item(key = "load_earlier") {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The button is disabled while loading. The label shows the failed state
                    // before the loading state.
                    VxbeTextButton(
                        onClick = actions.onLoadEarlier,
                        enabled = !history.loading,
                    ) {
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
        // With no entries, the hero is shown only when requested; otherwise the list holds at most
        // the history row.
        if (conversation.isNotEmpty()) {
            // Entry ids are used as item keys, so each id must be unique within the conversation,
            // because LazyColumn rejects duplicate keys.
            itemsIndexed(
                items = conversation,
                key = { _, entry -> entry.id },
            ) { index, entry ->
                DesktopConversationEntryAppearance(
                    entryId = entry.id,
                    isTail = index == conversation.lastIndex,
                    settled = state.initialConversationSettled,
                    seenEntryIds = state.seenEntryIds,
                    animationsEnabled = animationsEnabled,
                ) {
                    // Only the last entry shows its time label.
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
            item(key = "empty_conversation") {
                DesktopEmptyConversation(emptyHeroOpening)
            }
        }
    }
}

@Composable
internal fun DesktopConversationEntry(
    entry: ChatEntry,
    showTimeLabel: Boolean,
    content: DesktopConversationListContent,
    actions: DesktopConversationListActions,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    onRequestFeedback: (String, MessageFeedbackVerdict) -> Unit
) {
    // Each entry kind is sent to its own composable. Buddy messages look up their markdown state
    // by message text, so entries with identical text share one state, or get null when there is
    // none.
    when (entry) {
        is ChatEntry.DayMarker -> DesktopDayMarker(entry.label)
        is ChatEntry.FromYou -> DesktopFromYouMessage(
            entry,
            showTimeLabel,
            content.threadMediaContentLoader,
            content.threadMediaContentStreamLoader,
            content.threadMediaCache,
            onExpandImage,
            activeVideo,
            onPlayVideo,
            onCloseVideo
        )
        is ChatEntry.FromBuddy -> DesktopBuddyMessage(
            entry,
            content.markdownStates[entry.text],
            showTimeLabel,
            onRequestFeedback,
            content.threadMediaContentLoader,
            content.threadMediaContentStreamLoader,
            content.threadMediaCache,
            onExpandImage,
            activeVideo,
            onPlayVideo,
            onCloseVideo,
            actions.onPreviewSavedItem,
            entry.loadsLinkPreviewsOnArrival(content.conversation),
            actions.onOpenWebLink
        )
        is ChatEntry.BuddyWorkTrace -> DesktopBuddyProgress(entry.ticker)
        is ChatEntry.PendingInteractionCard -> DesktopPendingInteractionCard(
            entry.interactions,
            entry.primaryInteractionId,
            content.exactValueInputs,
            // Interactions without a recorded submission start from an empty state.
            entry.interactions.associate { interaction ->
                interaction.interactionId to (content.pendingInteractionSubmissions[interaction.interactionId]
                    ?: QuickCheckSubmissionState(interaction.interactionId))
            },
            actions.onAnswerPendingInteraction,
            actions.onExactValueChange,
            actions.onSubmitExactValue,
            actions.onConnectInteraction,
            actions.onSignInToMcpServer,
            actions.onOpenLiveHandoff
        )
        is ChatEntry.SystemNotice -> DesktopSystemNotice(entry, actions.onConversationNoticeAction)
    }
}

// Fades and slides a conversation entry in the first time it shows up as the settled tail;
// entries already recorded in seenEntryIds are drawn without animation.
@Composable
private fun DesktopConversationEntryAppearance(
    entryId: String,
    isTail: Boolean,
    settled: Boolean,
    seenEntryIds: MutableSet<String>,
    animationsEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    // The decision is remembered per entry id, so it is fixed when the item is first composed, and
    // later changes to settled or isTail do not start an animation.
    val shouldAnimate =
        remember(entryId) {
            entryId !in seenEntryIds && settled && isTail && animationsEnabled
        }
    // The id is recorded after each successful composition, so the entry does not animate again
    // when it is scrolled back into view or recomposed.
    SideEffect { seenEntryIds += entryId }
    if (!shouldAnimate) {
        content()
        return
    }

    // Starting at false and flipping to true in an effect gives the animations a first frame at
    // their start values.
    var arrived by remember(entryId) { mutableStateOf(false) }
    LaunchedEffect(entryId) { arrived = true }
    // Opacity goes from 0 to 1 over 300 ms.
    val arrivalAlpha by
        animateFloatAsState(
            targetValue = if (arrived) 1f else 0f,
            animationSpec = tween(durationMillis = 300),
            label = "Conversation entry arrival alpha",
        )
    // The entry rises from 10dp below its place to 0 over 380 ms, slightly longer than the fade.
    val arrivalRise by
        animateFloatAsState(
            targetValue = if (arrived) 0f else 10f,
            animationSpec = tween(durationMillis = 380),
            label = "Conversation entry arrival rise",
        )
    // The offset moves only the drawing, not the layout, so neighbouring items keep their place
    // during the rise.
    Box(
        modifier = Modifier
            .alpha(arrivalAlpha)
            .offset(y = arrivalRise.dp),
    ) {
        content()
    }
}

@Composable
private fun DesktopEmptyConversation(
    opening: String,
) {
    // The top and bottom padding separate the hero from the list edges, and the two texts are
    // spaced by the control inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = VxbeDesktopSpacing.roomy, bottom = VxbeDesktopSpacing.hero),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
    ) {
        // The opening line is capped at 620dp wide so it wraps instead of spanning a wide window.
        Text(
            text = opening,
            style = MaterialTheme.typography.displayLarge,
            modifier = Modifier.widthIn(max = 620.dp),
        )
        // The supporting text is capped narrower, at 540dp, and drawn in a softened variant
        // colour.
        Text(
            text = "Ask in your own words. Buddy keeps you posted here and checks in when he needs you.",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.widthIn(max = 540.dp),
        )
    }
}

@Composable
private fun DesktopDayMarker(label: String) {
    // The label sits between two rules that share the remaining width equally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
    ) {
        DesktopDayMarkerRule(Modifier.weight(1f))
        Text(
            text = label.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
            style = VxbeDesktopType.sectionLabel,
        )
        DesktopDayMarkerRule(Modifier.weight(1f))
    }
}

@Composable
private fun DesktopDayMarkerRule(modifier: Modifier = Modifier) {
    // Each rule is a hairline strip whose width comes from the caller's weight, drawn at 6% of the
    // background-contrast colour.
    Box(
        modifier = modifier
            .height(VxbeDesktopSpacing.hairline)
            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f)),
    )
}
