/*
 * Connects the agent experience's state flows to the desktop conversation surface and forwards the
 * host's callbacks into it. It collects the experience's flows as Compose state. It derives
 * whether the loaded session belongs to the selected thread. Two effects run: one ends the
 * first-render wait for failure states, and one refreshes the editable artifacts when the
 * selection changes. Conversation actions are routed to experience methods, while attachments,
 * drafts, reading position and artifact opening stay with the caller.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.awt.datatransfer.Transferable
import space.pritezo.app.data.AgentSessionModel
import space.pritezo.app.data.AgentSessionScreenState
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.state.AgentExperience

/**
 * Holds no state of its own: the drafts, reading position and attachments all come in as values
 * with change callbacks, so the caller owns them across recompositions.
 */
@Composable
internal fun DesktopHomeRoute(
    experience: AgentExperience,
    liveStatus: DesktopLiveStatus,
    threadMediaContentLoader: ThreadMediaContentLoader,
    threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    threadMediaCache: DesktopThreadMediaCache,
    buddyName: String,
    personName: String?,
    thread: BuddyThreadSummary?,
    threadAppearance: ThreadAppearance,
    onThreadAppearanceChange: (ThreadAppearance) -> Unit,
    darkTheme: Boolean,
    composerDraft: String,
    onComposerDraftChange: (String) -> Unit,
    readingPosition: DesktopReadingPosition,
    onReadingPositionChange: (DesktopReadingPosition) -> Unit,
    pendingAttachments: List<VisualAttachmentUploadRecord>,
    attachmentBusy: Boolean,
    attachmentError: String?,
    attachmentInputOrigin: DesktopAttachmentInputOrigin?,
    onChooseAttachment: () -> Unit,
    onAttachmentTransfer: (Transferable, DesktopAttachmentInputOrigin) -> Boolean,
    onRemoveAttachment: () -> Unit,
    onSend: (String) -> Unit,
    onPreviewSavedItem: (SavedItem) -> Unit,
    onOpenWebLink: ((String) -> Unit)? = {},
    liveHandoff: LiveHandoffViewState,
    onOpenLiveHandoff: (String) -> Unit,
    onInitialConversationRendered: () -> Unit,
    workingTodo: ModelWorkingTodoSnapshotModel?,
    onOpenEditableArtifact: (String, String) -> Unit,
    onUploadEditableArtifact: (String) -> Unit,
    editableArtifactUploadNotice: String?,
    firstEverConversation: Boolean = false,
) {
    // Each collectAsState call subscribes to a flow, and every emission recomposes this route with
    // the new value.
    val conversation by experience.conversation.collectAsState()
    val conversationHistory by experience.conversationHistory.collectAsState()
    val canStopResponse by experience.canStopCurrentResponse.collectAsState()
    val exactValueInputs by experience.exactValueInputs.collectAsState()
    val pendingInteractionSubmissions by experience.checkInSubmissions.collectAsState()
    val sessionEditableArtifacts by experience.sessionEditableArtifacts.collectAsState()
    // This is null when there is no thread or the thread has no session, and it then disables the
    // artifact refresh, upload and open paths below.
    val selectedSessionId = thread?.session?.sessionId
    // This is non-null only for the Loaded and Empty states, so a loading or failed session never
    // counts as ready.
    val readySession = readySession(conversation.sessionState)
    // Both the session id and the account id must match the selected thread. For example, if
    // thread B is selected while thread A's session is still loaded, the ids differ and the
    // surface gets false until B's session loads.
    val conversationReady = readySession != null &&
        readySession.sessionId == selectedSessionId &&
        readySession.accountId == thread?.session?.accountId

    // The effect is keyed on the state value, so it restarts whenever the session state changes,
    // including a move from one failure state to another.
    LaunchedEffect(conversation.sessionState) {
        // Any settled non-content state also ends the wait for the first render.
        when (conversation.sessionState) {
            // Idle and Loading are still waiting for content. For Loaded and Empty, the surface
            // itself is handed onInitialConversationRendered, so calling it here as well would
            // signal early.
            AgentSessionScreenState.Idle,
            AgentSessionScreenState.Loading,
            is AgentSessionScreenState.Loaded,
            is AgentSessionScreenState.Empty,
            -> Unit
            else -> onInitialConversationRendered()
        }
    }
    // When the selected id changes, Compose cancels the previous run and starts a new one. A null
    // id skips the refresh, so the last artifact list stays as it is.
    LaunchedEffect(selectedSessionId) {
        selectedSessionId?.let(experience::refreshSessionEditableArtifacts)
    }
    // When there is no session this is null rather than a no-op lambda, and the surface receives
    // that null as onUploadFile.
    val uploadEditableArtifact = selectedSessionId?.let { sessionId ->
        { onUploadEditableArtifact(sessionId) }
    }

    // The send wrapper always returns true, so the surface treats every send as accepted even if
    // the host drops it. MCP sign-in reports success only when the desktop web address opens.
    // Opening a managed file does nothing when no session is selected.
    DesktopConversationSurface(
        entries = conversation.entries,
        history = conversationHistory,
        threadMediaContentLoader = threadMediaContentLoader,
        threadMediaContentStreamLoader = threadMediaContentStreamLoader,
        threadMediaCache = threadMediaCache,
        buddyName = buddyName,
        personName = personName,
        thread = thread,
        threadAppearance = threadAppearance,
        onThreadAppearanceChange = onThreadAppearanceChange,
        liveStatus = liveStatus,
        darkTheme = darkTheme,
        canStopResponse = canStopResponse,
        composerDraft = composerDraft,
        onComposerDraftChange = onComposerDraftChange,
        pendingAttachments = pendingAttachments,
        attachmentBusy = attachmentBusy,
        attachmentError = attachmentError,
        attachmentInputOrigin = attachmentInputOrigin,
        onChooseAttachment = onChooseAttachment,
        onAttachmentTransfer = onAttachmentTransfer,
        onRemoveAttachment = onRemoveAttachment,
        onSend = { text ->
            onSend(text)
            true
        },
        onSteer = experience::steerCurrentResponse,
        onStop = experience::stopCurrentResponse,
        onConversationNotice = experience::handleConversationNoticeAction,
        onLoadEarlierMessages = experience::loadEarlierMessages,
        onAnswerPendingInteraction = { request ->
            experience.answerPendingInteraction(request.interactionId, request.answer)
        },
        onMessageFeedback = experience::sendMessageFeedback,
        exactValueInputs = exactValueInputs,
        pendingInteractionSubmissions = pendingInteractionSubmissions,
        onUpdateExactValue = { request ->
            experience.updateExactCheckInValue(
                request.interactionId,
                request.opaqueFieldId,
                request.value,
            )
        },
        onSubmitExactValues = experience::submitExactPendingInteractionValues,
        onConnectAppForInteraction = { request ->
            experience.connectAppForInteraction(request.providerKey, request.interactionId)
        },
        onSignInToMcpServer = { interactionId ->
            experience.signInToMcpServer(interactionId) { link ->
                openDesktopWebAddress(link).isSuccess
            }
        },
        onPreviewSavedItem = onPreviewSavedItem,
        onOpenWebLink = onOpenWebLink,
        liveHandoff = liveHandoff,
        onOpenLiveHandoff = onOpenLiveHandoff,
        conversationReady = conversationReady,
        onInitialConversationRendered = onInitialConversationRendered,
        workingTodo = workingTodo,
        managedFiles = sessionEditableArtifacts,
        onOpenManagedFile = { artifactId ->
            selectedSessionId?.let { sessionId ->
                onOpenEditableArtifact(sessionId, artifactId)
            }
        },
        onUploadFile = uploadEditableArtifact,
        managedFileUploadNotice = editableArtifactUploadNotice,
        firstEverConversation = firstEverConversation,
        readingPosition = readingPosition,
        onReadingPositionChange = onReadingPositionChange,
    )
}

/**
 * The when has no else branch, so adding a new screen state fails to compile here until it is
 * classified.
 */
private fun readySession(state: AgentSessionScreenState): AgentSessionModel? =
    when (state) {
        is AgentSessionScreenState.Loaded -> state.snapshot.session
        is AgentSessionScreenState.Empty -> state.snapshot.session
        // All states that carry no settled session snapshot give null, and conversationReady is
        // then false.
        AgentSessionScreenState.Idle,
        AgentSessionScreenState.Loading,
        AgentSessionScreenState.Offline,
        AgentSessionScreenState.NeedsSignIn,
        AgentSessionScreenState.NeedsRetry,
        is AgentSessionScreenState.Limited,
        is AgentSessionScreenState.StaleOrRejected,
        is AgentSessionScreenState.ServerRejected,
        is AgentSessionScreenState.UnexpectedFailure,
        -> null
    }
