/*
 * Draws a desktop conversation room from a long list of plain values and callbacks. It first packs
 * them into a DesktopConversationModel and a DesktopConversationActions, then draws the living
 * current, the header, the optional strips, the conversation list and the composer from those two
 * objects. A DesktopConversationFrameState is created once per session id and holds the view-only
 * state shared between the pieces: pointer position, drag state, expanded image, active video, the
 * saved-files toggle and feedback routing. Pointer moves, drag-and-drop callbacks and composer
 * sends write into that frame state, and the next recomposition reads it back.
 */
package space.pritezo.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.awt.datatransfer.Transferable
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.ConversationHistoryState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.home.HomeScreenCopy
import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.MessageFeedbackVerdict
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.model.SystemNoticeActionKind
import space.pritezo.app.ui.state.QuickCheckExactValueInputState
import space.pritezo.app.ui.state.QuickCheckSubmissionState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * Only ever raises roomHadPersonMessage; a later call with false leaves it unchanged, so once set
 * it stays true for the life of that frame state.
 */
private suspend fun CoroutineScope.recordPersonMessage(
    personHasSentMessage: Boolean,
    state: DesktopConversationFrameState,
) {
    if (personHasSentMessage) {
        state.roomHadPersonMessage = true
    }
}

/**
 * Loops until the pointerInput coroutine is cancelled, which happens when its key (the frame)
 * changes or the room leaves composition. Each pointer event may update the shared pointerTarget.
 */
private suspend fun AwaitPointerEventScope.trackPointerTarget(
    state: DesktopConversationFrameState,
) {
    while (true) {
        val pointerEvent = awaitPointerEvent()
        // Events that carry no pointer changes are skipped rather than ending the loop.
        val pointer = pointerEvent.changes.firstOrNull() ?: continue
        // Pointer position normalized to the 0..1 range of the surface size.
        val nextTarget =
            Offset(
                x = (pointer.position.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f),
                y = (pointer.position.y / size.height.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f),
            )
        // Worked number: on a 1000-pixel-wide surface, a move must exceed 8 pixels horizontally
        // (0.008 of the width) to count. Before layout, coerceAtLeast(1f) keeps the division from
        // being by zero.
        val currentTarget = state.pointerTarget
        // Ignore tiny movements to avoid needless state updates.
        if (abs(nextTarget.x - currentTarget.x) > 0.008f || abs(nextTarget.y - currentTarget.y) > 0.008f) {
            // Only a real change writes state, so small jitter does not make DesktopLivingCurrent
            // recompose.
            state.pointerTarget = nextTarget
        }
    }
}

/**
 * The conversation room: the relationship header, the conversation list and the composer, drawn
 * over the living current. Files dropped anywhere on the room go to the composer.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DesktopConversationSurface(
    entries: List<ChatEntry>,
    history: ConversationHistoryState,
    threadMediaContentLoader: ThreadMediaContentLoader,
    threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    threadMediaCache: DesktopThreadMediaCache,
    buddyName: String,
    personName: String?,
    thread: BuddyThreadSummary?,
    threadAppearance: ThreadAppearance,
    onThreadAppearanceChange: (ThreadAppearance) -> Unit,
    liveStatus: DesktopLiveStatus,
    darkTheme: Boolean,
    canStopResponse: Boolean,
    composerDraft: String,
    onComposerDraftChange: (String) -> Unit,
    pendingAttachments: List<VisualAttachmentUploadRecord>,
    attachmentBusy: Boolean,
    attachmentError: String?,
    attachmentInputOrigin: DesktopAttachmentInputOrigin?,
    onChooseAttachment: () -> Unit,
    onAttachmentTransfer: (Transferable, DesktopAttachmentInputOrigin) -> Boolean,
    onRemoveAttachment: () -> Unit,
    onSend: (String) -> Boolean,
    onSteer: (String) -> Unit,
    onStop: () -> Unit,
    onConversationNotice: (String, SystemNoticeActionKind) -> Unit,
    onLoadEarlierMessages: () -> Unit,
    onAnswerPendingInteraction: (DesktopPendingInteractionAnswer) -> Unit,
    onMessageFeedback: (String, MessageFeedbackVerdict, String?) -> Unit,
    exactValueInputs: Map<String, QuickCheckExactValueInputState>,
    pendingInteractionSubmissions: Map<String, QuickCheckSubmissionState>,
    onUpdateExactValue: (DesktopPendingExactValueChange) -> Unit,
    onSubmitExactValues: (String) -> Unit,
    onConnectAppForInteraction: (DesktopPendingConnectionRequest) -> Unit,
    onSignInToMcpServer: (String) -> Unit,
    onPreviewSavedItem: (SavedItem) -> Unit,
    onOpenWebLink: ((String) -> Unit)?,
    liveHandoff: LiveHandoffViewState,
    onOpenLiveHandoff: (String) -> Unit,
    conversationReady: Boolean,
    onInitialConversationRendered: () -> Unit,
    workingTodo: ModelWorkingTodoSnapshotModel?,
    managedFiles: List<EditableArtifactSummaryModel>,
    onOpenManagedFile: (String) -> Unit,
    onUploadFile: (() -> Unit)?,
    managedFileUploadNotice: String?,
    firstEverConversation: Boolean,
    readingPosition: DesktopReadingPosition,
    onReadingPositionChange: (DesktopReadingPosition) -> Unit,
) {
    // One frame state per thread, so an expanded image or a drag does not follow the reader into
    // another conversation.
    val frame = remember(thread?.session?.sessionId) { DesktopConversationFrameState() }
    // Supplies the hour, ISO day of week and day of year that choose the empty-room opening line
    // further down.
    val now by rememberDesktopWallClock(5, 12, 17, 21)
    // Rebuilt on every recomposition from the current parameters. DesktopConversationRoomState is
    // a data class, so two builds with equal values compare equal.
    val model = DesktopConversationModel(
        listContent = DesktopConversationListContent(
            conversation = entries,
            conversationHistory = history,
            threadMediaContentLoader = threadMediaContentLoader,
            threadMediaContentStreamLoader = threadMediaContentStreamLoader,
            threadMediaCache = threadMediaCache,
            exactValueInputs = exactValueInputs,
            pendingInteractionSubmissions = pendingInteractionSubmissions,
            initialConversationLoadComplete = conversationReady,
            readingPosition = readingPosition,
        ),
        room = DesktopConversationRoomState(
            buddyName = buddyName,
            personName = personName,
            thread = thread,
            firstEverConversation = firstEverConversation,
            threadAppearance = threadAppearance,
            liveStatus = liveStatus,
            darkTheme = darkTheme,
            sessionEditableArtifacts = managedFiles,
            editableArtifactUploadNotice = managedFileUploadNotice,
        ),
        composer = DesktopConversationComposerState(
            canStopResponse = canStopResponse,
            composerDraft = composerDraft,
            pendingAttachments = pendingAttachments,
            attachmentBusy = attachmentBusy,
            attachmentError = attachmentError,
            attachmentInputOrigin = attachmentInputOrigin,
        ),
        liveHandoff = liveHandoff,
        workingTodo = workingTodo,
    )
    // Two parameters are adapted here. A null onOpenWebLink becomes a no-op, and a blank feedback
    // note becomes null. For example, the "" passed by onRequestFeedback reaches onMessageFeedback
    // as null.
    val actions = DesktopConversationActions(
        listActions = DesktopConversationListActions(
            onReadingPositionChange = onReadingPositionChange,
            onLoadEarlier = onLoadEarlierMessages,
            onAnswerPendingInteraction = onAnswerPendingInteraction,
            onConversationNoticeAction = onConversationNotice,
            onExactValueChange = onUpdateExactValue,
            onSubmitExactValue = onSubmitExactValues,
            onConnectInteraction = onConnectAppForInteraction,
            onSignInToMcpServer = onSignInToMcpServer,
            onOpenLiveHandoff = onOpenLiveHandoff,
            onPreviewSavedItem = onPreviewSavedItem,
            onOpenWebLink = onOpenWebLink ?: {},
            onInitialConversationRendered = onInitialConversationRendered,
        ),
        onThreadAppearanceChange = onThreadAppearanceChange,
        onComposerDraftChange = onComposerDraftChange,
        onChooseAttachment = onChooseAttachment,
        onAttachmentTransfer = onAttachmentTransfer,
        onRemoveAttachment = onRemoveAttachment,
        onSend = onSend,
        onSteer = onSteer,
        onStopResponse = onStop,
        onSendMessageFeedback = { messageId, verdict, note -> onMessageFeedback(messageId, verdict, note.ifBlank { null }) },
        onOpenLiveHandoff = onOpenLiveHandoff,
        onOpenEditableArtifact = onOpenManagedFile,
        onUploadEditableArtifact = onUploadFile,
    )
    // Any single FromYou entry is enough. The effect below is keyed on this boolean, so it reruns
    // only when the value flips.
    val personHasSentMessage = entries.any { it is ChatEntry.FromYou }
    LaunchedEffect(personHasSentMessage) { recordPersonMessage(personHasSentMessage, frame) }
    // A "/feedback" command typed in the composer becomes pending feedback, sent once here.
    LaunchedEffect(frame.pendingFeedback) {
        // Sends the pending feedback at most once per value. Clearing it to null changes the key,
        // and the rerun with null does nothing. A missing note becomes "" here and then null in
        // the onSendMessageFeedback wrapper.
        frame.pendingFeedback?.let { feedback ->
            actions.onSendMessageFeedback(feedback.messageId, feedback.verdict, feedback.note.orEmpty())
            frame.pendingFeedback = null
        }
    }
    // Feedback always targets the last reply from Buddy. This is null when Buddy has not replied
    // yet, and it is passed to routeSend on every send.
    val latestFeedbackMessageId = entries.lastOrNull { it is ChatEntry.FromBuddy }?.id
    // Collects the saved files of every Buddy entry, in conversation order. When the result is
    // empty, the header gets no toggle.
    val savedFiles = entries.filterIsInstance<ChatEntry.FromBuddy>().flatMap { it.savedFiles }
    // Derived on every recomposition from the entries, live status, stop ability and whether the
    // live handoff can be opened, then fed to DesktopLivingCurrent.
    val presence = desktopConversationPresence(
        conversation = entries,
        liveStatus = liveStatus,
        canStopResponse = canStopResponse,
        liveHandoffCanOpen = liveHandoff.liveHandoff?.canOpen == true,
    )
    // Remembered with frame and the transfer callback as keys. A new onAttachmentTransfer lambda
    // instance therefore builds a new target object.
    val dropTarget = remember(frame, actions.onAttachmentTransfer) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                // Decides the drag state once, on entry, from whether the dragged transferable
                // holds something usable as an attachment. The composer and the living current
                // both read this state.
                frame.attachmentDragState =
                    if (desktopAttachmentTransferAvailable(event.awtTransferable)) {
                        DesktopAttachmentDragState.Accepted
                    } else {
                        DesktopAttachmentDragState.Rejected
                    }
            }

            /**
             * Leaving the room without dropping returns the drag state to Idle.
             */
            override fun onExited(event: DragAndDropEvent) {
                frame.attachmentDragState = DesktopAttachmentDragState.Idle
            }

            /**
             * Also resets on end, so a drag cancelled outside this target cannot leave Accepted or
             * Rejected showing.
             */
            override fun onEnded(event: DragAndDropEvent) {
                frame.attachmentDragState = DesktopAttachmentDragState.Idle
            }

            /**
             * Resets the drag state before handing off, so the highlight clears whatever the
             * transfer returns. The Boolean result reports whether the drop was taken.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                frame.attachmentDragState = DesktopAttachmentDragState.Idle
                return actions.onAttachmentTransfer(event.awtTransferable, DesktopAttachmentInputOrigin.Drop)
            }
        }
    }
    // shouldStartDragAndDrop always accepts, so rejected drags still reach onEntered and can show
    // the Rejected state instead of being ignored.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dropTarget)
            .pointerInput(frame) { awaitPointerEventScope { trackPointerTarget(frame) } },
    ) {
        // Drawn first in the Box, so everything after it sits on top. Attention is 1f only while
        // an accepted drag hovers, and 0f otherwise, including for rejected drags.
        DesktopLivingCurrent(
            presence = presence,
            darkTheme = model.room.darkTheme,
            threadAppearance = model.room.threadAppearance,
            pointerFraction = frame.pointerTarget,
            attachmentAttention = if (frame.attachmentDragState == DesktopAttachmentDragState.Accepted) 1f else 0f,
            modifier = Modifier.fillMaxSize(),
        )
        // The header, divider, strips, list, feedback notice and composer stack vertically here.
        // The list takes all remaining height through weight(1f).
        Column(Modifier.fillMaxSize()) {
            // onToggleSavedFiles is null while there are no saved files, and the toggle simply
            // flips the frame flag.
            DesktopRelationshipHeader(
                buddyName = model.room.buddyName,
                thread = model.room.thread,
                liveStatus = model.room.liveStatus,
                compact = false,
                threadAppearance = model.room.threadAppearance,
                onThreadAppearanceChange = actions.onThreadAppearanceChange,
                onToggleSavedFiles = if (savedFiles.isEmpty()) null else {
                    { frame.savedFilesExpanded = !frame.savedFilesExpanded }
                },
                savedFilesExpanded = frame.savedFilesExpanded,
                modifier = Modifier.padding(horizontal = VxbeDesktopSpacing.contentInset),
            )
            // Separates the header from everything below it.
            DesktopRoomDivider()
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = VxbeDesktopSpacing.contentInset),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The expanded flag can stay true after saved files drop to none, so the list is
                // checked again here before drawing.
                if (frame.savedFilesExpanded && savedFiles.isNotEmpty()) {
                    DesktopSavedFiles(savedFiles, actions.listActions.onPreviewSavedItem)
                }
                // Drawn on every recomposition; whatever state liveHandoff holds is passed
                // straight through.
                DesktopLiveHandoffPrompt(model.liveHandoff, actions.onOpenLiveHandoff)
                model.workingTodo?.let { snapshot ->
                    val summary = desktopWorkingTodoSummary(snapshot)
                    Text(
                        text = HomeScreenCopy.WORKING_NOTES_TITLE + ": " +
                            HomeScreenCopy.workingNotesProgressLabel(summary.completed, summary.total),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VxbeDesktopType.interfaceMeta,
                    )
                }
                // The strip appears when there are files to show or when uploading is possible, so
                // an empty strip can still offer upload.
                if (model.room.sessionEditableArtifacts.isNotEmpty() || actions.onUploadEditableArtifact != null) {
                    DesktopEditableArtifactCardStrip(
                        documents = model.room.sessionEditableArtifacts,
                        onOpen = actions.onOpenEditableArtifact,
                        onUpload = actions.onUploadEditableArtifact,
                        uploadNotice = model.room.editableArtifactUploadNotice,
                    )
                }
            }
            // The list receives closures that write the frame's expanded image and active video
            // directly.
            DesktopConversationList(
                content = model.listContent,
                actions = actions.listActions,
                onExpandImage = { image -> frame.expandedImage = image },
                activeVideo = frame.activeVideo,
                onPlayVideo = { video -> frame.activeVideo = video },
                onCloseVideo = { video -> if (frame.activeVideo == video) frame.activeVideo = null },
                onRequestFeedback = { messageId, verdict -> actions.onSendMessageFeedback(messageId, verdict, "") },
                topContentInset = VxbeDesktopSpacing.tight,
                bottomContentInset = VxbeDesktopSpacing.tight,
                showEmptyHero = conversationReady && entries.isEmpty(),
                emptyHeroOpening = HomeScreenCopy.emptyRoomOpening(
                    hour = now.hour,
                    isoDayNumber = now.dayOfWeek.value,
                    dayOfYear = now.dayOfYear,
                    seed = thread?.session?.sessionId.hashCode(),
                    personName = model.room.personName,
                ),
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = VxbeDesktopSpacing.contentInset),
            )
            // The message stays visible until the next send, which clears the flag before routing.
            if (frame.feedbackUnavailable) {
                DesktopStatusMessage(
                    message = "There's no reply from Buddy to give feedback on yet.",
                    isError = true,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            // Pads the composer area on both sides and the bottom, and centres the composer inside
            // it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = VxbeDesktopSpacing.contentInset,
                        end = VxbeDesktopSpacing.contentInset,
                        bottom = VxbeDesktopSpacing.contentInset,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Caps the composer at the conversation measure plus 40 dp, so on wide windows it
                // stays centred instead of stretching.
                Box(Modifier.widthIn(max = VxbeDesktopSpacing.conversationMeasure + 40.dp)) {
                    // The focus key changes with the session id, or becomes "no-thread" when there
                    // is none. Each send first clears feedbackUnavailable, then lets routeSend
                    // decide, using the latest Buddy reply id, whether the text goes to onSend or
                    // becomes feedback.
                    DesktopConversationComposer(
                        state = DesktopComposerState(
                            focusRequestKey = thread?.session?.sessionId ?: "no-thread",
                            draftText = model.composer.composerDraft,
                            canStopResponse = model.composer.canStopResponse,
                            pendingAttachments = model.composer.pendingAttachments,
                            attachmentBusy = model.composer.attachmentBusy,
                            attachmentError = model.composer.attachmentError,
                            attachmentDragState = frame.attachmentDragState,
                            attachmentInputOrigin = model.composer.attachmentInputOrigin,
                        ),
                        actions = DesktopComposerActions(
                            onDraftChange = actions.onComposerDraftChange,
                            onChooseAttachment = actions.onChooseAttachment,
                            onAttachmentTransfer = actions.onAttachmentTransfer,
                            onRemoveAttachment = actions.onRemoveAttachment,
                            onSend = { raw ->
                                frame.feedbackUnavailable = false
                                frame.routeSend(raw, latestFeedbackMessageId, actions.onSend)
                            },
                            onSteer = actions.onSteer,
                            onStopResponse = actions.onStopResponse,
                        ),
                    )
                }
            }
        }
        // Placed last in the outer Box so the expanded image covers the whole room. Closing it
        // clears the frame's expandedImage.
        frame.expandedImage?.let { image ->
            DesktopExpandedThreadImageOverlay(
                image = image,
                onClose = { frame.expandedImage = null },
            )
        }
    }
}
