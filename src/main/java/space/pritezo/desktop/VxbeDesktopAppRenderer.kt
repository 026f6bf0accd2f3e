/*
 * Builds the desktop window's root Compose content. renderContent collects the state flows of the
 * experience and the runtimes into Compose state, and from them derives the setup gate, the
 * selected thread and workspace readiness. It hands the resulting holders to renderDesktopContent,
 * which shows either the setup gate screen or DesktopWorkspaceContent with its navigation, route
 * content and side wing. The route is a single MutableState created in renderContent and changed
 * through navigateTo, createThread, goBack and findThread, which close a live handoff before
 * leaving it. The companion object holds readers and writers for these holders plus attachment
 * preparation, which refuses to start while one is already busy for the same conversation key. The
 * top-level functions supply the entrance animation specs and the updates to the workspace preview
 * reference.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.pritezo.app.data.BuddyAccessContent
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.data.contentOrNull
import space.pritezo.app.data.hasBuddyAccess
import space.pritezo.app.notifications.OffScreenAttentionSnapshot
import space.pritezo.app.notifications.OffScreenAttentionTracker
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.navigation.AgentTab
import space.pritezo.app.ui.navigation.ownerTab
import space.pritezo.app.ui.settings.NotificationSettingsState
import space.pritezo.app.ui.state.AccountSetupStatus

/**
 * Composition state lives inside renderContent, not in fields of this class. Apart from content,
 * the properties below are getters over the two constructor values, so callers always reach the
 * current runtime or presentation members.
 */
internal class VxbeDesktopAppRenderer(
    private val runtime: DesktopAppRuntime,
    internal val presentation: DesktopAppPresentation,
) {
    /**
     * Each property is a getter rather than a stored copy, so every read goes to runtime at that
     * moment. The block starting at darkTheme reads presentation instead.
     */
    internal val experience get() = runtime.experience
    private val liveStatus get() = runtime.liveStatus
    internal val attachmentIntake get() = runtime.attachmentIntake
    private val threadMediaContentLoader get() = runtime.threadMediaContentLoader
    private val threadMediaContentStreamLoader get() = runtime.threadMediaContentStreamLoader
    private val threadMediaCache get() = runtime.threadMediaCache
    internal val liveHandoffRuntime get() = runtime.liveHandoffRuntime
    private val personBrowserRuntime get() = runtime.personBrowserRuntime
    internal val windowShortcutDispatcher get() = runtime.windowShortcutDispatcher
    internal val desktopWindow get() = runtime.desktopWindow
    internal val workspaceStore get() = runtime.workspaceStore
    private val darkTheme get() = presentation.darkTheme
    private val onDarkThemeChange get() = presentation.onDarkThemeChange
    private val savedFileStatus get() = presentation.savedFileStatus
    private val onOpenSavedItem get() = presentation.onOpenSavedItem
    internal val savedFilePreview get() = presentation.savedFilePreview
    private val updates get() = presentation.updates
    private val onSignOut get() = presentation.onSignOut
    internal val developerDiagnostics get() = presentation.developerDiagnostics
    private val webSetupUrl get() = presentation.webSetupUrl

    /**
     * The root content of the desktop app window.
     */
    val content: @Composable () -> Unit = { renderContent() }

    /**
     * The runtime's handoff is closed first and then the experience's handoff state. The route
     * itself is not changed here, so every caller sets the next route afterwards.
     */
    private fun closeLiveHandoffIfOpen(route: MutableState<AgentRoute>) {
        if (route(route) is AgentRoute.LiveHandoff) {
            liveHandoffRuntime.closeHandoff()
            experience.closeLiveHandoff()
        }
    }

    /**
     * Navigating to the route that is already shown skips the close, so re-selecting an open live
     * handoff keeps it running.
     */
    internal fun navigateTo(
        route: MutableState<AgentRoute>,
        target: AgentRoute,
    ) {
        if (target != route(route)) {
            closeLiveHandoffIfOpen(route)
        }
        // The route is written even when the target is unchanged. Writing an equal value to a
        // Compose state holder under the default policy does not trigger recomposition.
        setRoute(route, target)
    }

    /**
     * When setup holds the workspace, no session is created and the route simply returns to Home.
     * Otherwise the request is recorded when diagnostics exist, any open handoff is closed before
     * experience.createSession runs, and the route goes to Home.
     */
    internal fun createThread(
        route: MutableState<AgentRoute>,
        setupHoldsWorkspace: Boolean,
    ) {
        if (setupHoldsWorkspace) {
            setRoute(route, AgentRoute.Home)
            return
        }
        developerDiagnostics?.recordUiEvent("thread_create_requested")
        closeLiveHandoffIfOpen(route)
        experience.createSession()
        setRoute(route, AgentRoute.Home)
    }

    /**
     * desktopBackRoute picks the previous route from the current one. A null result means there is
     * no back target, and the route is left alone. Going through navigateTo closes a live handoff
     * when leaving it.
     */
    internal fun goBack(route: MutableState<AgentRoute>) {
        desktopBackRoute(route(route))?.let { previous -> navigateTo(route, previous) }
    }

    /**
     * DesktopNavigation receives the counter's intValue, so each call hands it a new number, for
     * example 3 becomes 4. The number changes even when the route does not.
     */
    internal fun findThread(
        route: MutableState<AgentRoute>,
        threadSearchRequestId: MutableIntState,
    ) {
        closeLiveHandoffIfOpen(route)
        // closeLiveHandoffIfOpen does not change the route, so at this point the route still names
        // the closed handoff. It is moved to Home instead of being left on that route.
        if (route(route) is AgentRoute.LiveHandoff) {
            setRoute(route, AgentRoute.Home)
        }
        // Integer overflow past Int.MAX_VALUE wraps to a negative number, which is still a
        // different value from before.
        setThreadSearchRequestId(threadSearchRequestId, threadSearchRequestId(threadSearchRequestId) + 1)
    }

    // Keeps a focus listener on the desktop window for as long as the effect is active.
    private fun trackWindowFocus(
        hevcSendResumption: DesktopHevcSendResumption,
        windowFocused: MutableState<Boolean>,
        currentSetupGateShown: State<Boolean>,
        composerAttachmentStore: DesktopComposerAttachmentStore,
        scope: CoroutineScope,
    ): DisposableEffectResult {
        // currentSetupGateShown arrives as a State from rememberUpdatedState. The listener is
        // added once per window but can still read the latest gate flag on every focus change.
        val focusListener =
            WindowFocusHandler(
                this,
                hevcSendResumption,
                windowFocused,
                currentSetupGateShown,
                composerAttachmentStore,
                scope,
            )
        // The same listener instance is passed to both addWindowFocusListener and the returned
        // FocusListenerDisposable.
        desktopWindow.addWindowFocusListener(focusListener)
        return FocusListenerDisposable(this, focusListener)
    }

    /**
     * The preview is captured when the effect starts. onDispose therefore closes that instance,
     * even if the savedFilePreview getter would return another one by then.
     */
    private fun closeSavedFilePreviewOnDispose(effectScope: DisposableEffectScope): DisposableEffectResult {
        val preview = savedFilePreview
        return effectScope.onDispose {
            preview.close()
        }
    }

    private fun openInPersonBrowser(
        selectedThreadAccountId: String?,
        url: String,
    ) {
        // With no selected thread there is no account id, and the link is dropped without opening
        // anything.
        selectedThreadAccountId?.let { accountId -> personBrowserRuntime.open(url, accountId) }
    }

    private fun updateThreadAppearance(
        selectedThreadAccountId: String?,
        selectedThreadSessionId: String?,
        selectedThreadAppearance: MutableState<ThreadAppearance>,
        appearance: ThreadAppearance,
    ) {
        // The stored preference and the in-memory holder change only when both ids exist. With
        // either id null, nothing is written here.
        if (selectedThreadAccountId != null && selectedThreadSessionId != null) {
            presentation.preferencesStore
                .updateThreadAppearance(selectedThreadAccountId, selectedThreadSessionId, appearance)
            setSelectedThreadAppearance(selectedThreadAppearance, appearance)
        }
    }

    private fun updateWorkspace(
        selectedThreadAccountId: String?,
        selectedThreadSessionId: String?,
        transform: (DesktopConversationWorkspace) -> DesktopConversationWorkspace,
    ) {
        // Without a selected thread the transform never runs. Draft, position and preview edits
        // made while no thread is selected are therefore not stored.
        if (selectedThreadAccountId != null && selectedThreadSessionId != null) {
            workspaceStore.updateConversation(selectedThreadAccountId, selectedThreadSessionId, transform)
        }
    }

    // Only items with both an action id and a file id are remembered as the workspace preview.
    private fun previewSavedItem(
        updateWorkspace: ((DesktopConversationWorkspace) -> DesktopConversationWorkspace) -> Unit,
        item: SavedItem,
    ) {
        val actionId = item.actionId
        val fileId = item.fileId
        // A blank id counts as missing. For example, an actionId of " " stores no reference, but
        // the preview below still opens.
        if (!actionId.isNullOrBlank() && !fileId.isNullOrBlank()) {
            updateWorkspace { workspace -> previewReferenceUpdate(actionId, fileId, item, workspace) }
        }
        // The preview opens whether or not a workspace reference was recorded.
        savedFilePreview.preview(item)
    }

    // The Files route keeps its preview reference when the preview closes.
    private fun closeSavedFilePreview(
        updateWorkspace: ((DesktopConversationWorkspace) -> DesktopConversationWorkspace) -> Unit,
        route: MutableState<AgentRoute>,
    ) {
        // On any route other than Files, such as Home, the workspace's preview reference becomes
        // null before the preview closes.
        if (route(route) != AgentRoute.Files) {
            updateWorkspace { workspace -> clearPreviewUpdate(workspace) }
        }
        savedFilePreview.close()
    }

    /**
     * Chooses and wires the panel for a wing occupant. Callbacks are wrapped in remember so child
     * panels get stable references across recompositions.
     */
    // Draws the panel that belongs to the given wing occupant.
    @Composable
    private fun renderOccupant(
        occupant: DesktopWingOccupant,
        preview: DesktopSavedFilePreviewState?,
        closeSavedPreview: () -> Unit,
        routeDelegate: MutableState<AgentRoute>,
        personBrowserStateDelegate: State<DesktopPersonBrowserState>,
        openPersonBrowserLink: (String) -> Unit,
        liveHandoffDelegate: State<LiveHandoffViewState>,
        editableArtifactEditorStateDelegate: State<ScreenState<EditableArtifactEditorState>>,
        workingTodoDelegate: State<ModelWorkingTodoSnapshotModel?>,
    ) {
        // Each occupant draws exactly one panel. SavedFile draws nothing when preview is null, and
        // WorkingNotes draws nothing when there is no snapshot.
        when (occupant) {
            DesktopWingOccupant.Browser -> DesktopLiveHandoffSurface(
                state = liveHandoffDelegate.value,
                runtime = liveHandoffRuntime,
                desktopWindow = desktopWindow,
                onRetry = remember(this) {
                    {
                        // Restart the handoff: close the current session, then open it again.
                        liveHandoffRuntime.closeHandoff()
                        // The experience state is closed before it is opened again, so the reopen
                        // starts from a closed handoff rather than the failed one.
                        experience.closeLiveHandoff()
                        experience.openLiveHandoff()
                    }
                },
                onBack = remember(this) {
                    {
                        // Both handoff parts are closed first and the route is then written
                        // directly. The close that navigateTo would perform has therefore already
                        // happened.
                        liveHandoffRuntime.closeHandoff()
                        experience.closeLiveHandoff()
                        routeDelegate.value = AgentRoute.Home
                    }
                },
            )
            // Retry goes back through openPersonBrowserLink, which needs the selected thread's
            // account id to open anything.
            DesktopWingOccupant.PersonBrowser -> DesktopPersonBrowserPanel(
                state = personBrowserStateDelegate.value,
                runtime = personBrowserRuntime,
                onRetry = openPersonBrowserLink,
                onClose = remember(personBrowserRuntime) { personBrowserRuntime::close },
                modifier = Modifier.fillMaxHeight(),
            )
            // Callbacks keyed on state are rebuilt when the preview state changes, so retry and
            // open-externally act on the current item. Save-to-device uses no item and is keyed
            // only on the renderer.
            DesktopWingOccupant.SavedFile -> preview?.let { state ->
                DesktopSavedFilePreviewPanel(
                    state = state,
                    onClose = closeSavedPreview,
                    onRetry = remember(this, state) {
                        { savedFilePreview.preview(state.item) }
                    },
                    onSaveToDevice = remember(this) {
                        { savedFilePreview.saveToDevice(desktopWindow) }
                    },
                    onOpenExternally = remember(this, state) {
                        { onOpenSavedItem(state.item) }
                    },
                    modifier = Modifier.fillMaxHeight(),
                )
            }
            // Every action is a bound reference on experience, remembered per experience instance.
            // A different experience object therefore yields fresh references.
            DesktopWingOccupant.Document -> DesktopEditableArtifactPanel(
                state = editableArtifactEditorStateDelegate.value,
                actions = DesktopEditableArtifactPanelActions(
                    onClose = remember(experience) { experience::closeEditableArtifactEditor },
                    onEditTitle = remember(experience) { experience::editEditableArtifactTitle },
                    onEditBlock = remember(experience) { experience::editEditableArtifactBlock },
                    onAddBlock = remember(experience) { experience::addEditableArtifactBlock },
                    onRemoveBlock = remember(experience) { experience::removeEditableArtifactBlock },
                    onMoveBlock = remember(experience) { experience::moveEditableArtifactBlock },
                    onEditCodeLanguage = remember(experience) { experience::editEditableArtifactCodeLanguage },
                    onEditTableCell = remember(experience) { experience::editEditableArtifactTableCell },
                    onAddTableRow = remember(experience) { experience::addEditableArtifactTableRow },
                    onRemoveTableRow = remember(experience) { experience::removeEditableArtifactTableRow },
                    onAddTableColumn = remember(experience) { experience::addEditableArtifactTableColumn },
                    onRemoveTableColumn = remember(experience) { experience::removeEditableArtifactTableColumn },
                    onSave = remember(experience) { experience::saveEditableArtifact },
                    onAdoptLatest = remember(experience) { experience::adoptLatestEditableArtifact },
                    onOverwriteLatest = remember(experience) { experience::overwriteLatestEditableArtifact },
                    onDelete = remember(experience) { experience::deleteEditableArtifact },
                ),
                modifier = Modifier.fillMaxHeight(),
            )
            // The working notes wing needs a snapshot. A null snapshot leaves this occupant empty.
            DesktopWingOccupant.WorkingNotes -> workingTodoDelegate.value?.let { snapshot ->
                WorkingTodoProgressWing(
                    snapshot = snapshot,
                    modifier = Modifier.fillMaxHeight(),
                )
            }
        }
    }

    // Lays out the navigation rail, the content of the current route, the side wing and the
    // overlays that sit above the workspace.
    @Composable
    private fun BoxWithConstraintsScope.DesktopWorkspaceContent(
        initialWorkspaceReady: Boolean,
        animationsEnabled: Boolean,
        navigationOffset: State<Float>,
        navigationAlpha: State<Float>,
        route: MutableState<AgentRoute>,
        sessionSwitcher: State<SessionSwitcherState>,
        threadSearchRequestId: MutableIntState,
        developerToolsVisible: MutableState<Boolean>,
        roomOffset: State<Float>,
        roomAlpha: State<Float>,
        workspaceReady: Boolean,
        workspace: DesktopConversationWorkspace,
        attachmentError: String?,
        buddyName: String,
        selectedThread: BuddyThreadSummary?,
        onThreadAppearanceChange: (ThreadAppearance) -> Unit,
        updateWorkspace: ((DesktopConversationWorkspace) -> DesktopConversationWorkspace) -> Unit,
        pendingAttachments: List<VisualAttachmentUploadRecord>,
        attachmentBusy: Boolean,
        attachmentInputOrigin: DesktopAttachmentInputOrigin?,
        selectedThreadAccountId: String?,
        selectedThreadSessionId: String?,
        composerAttachmentStore: DesktopComposerAttachmentStore,
        scope: CoroutineScope,
        composerDraftKey: String,
        previewSavedItem: (SavedItem) -> Unit,
        openPersonBrowserLink: (String) -> Unit,
        initialConversationRendered: MutableState<Boolean>,
        openEditableArtifact: (String, String) -> Unit,
        closeSavedPreview: () -> Unit,
        workspaceSwitchFailed: Boolean,
        notificationSettingsStore: DesktopNotificationSettingsStore,
        notificationSettings: MutableState<NotificationSettingsState>,
        personName: State<String?>,
        selectedThreadAppearance: MutableState<ThreadAppearance>,
        workspaceNotice: State<String?>,
        liveHandoff: State<LiveHandoffViewState>,
        workingTodo: State<ModelWorkingTodoSnapshotModel?>,
        editableArtifactUploadNotice: MutableState<String?>,
        initialConversationLoadComplete: State<Boolean>,
        savedFilePreviewState: State<DesktopSavedFilePreviewState?>,
        personBrowserState: State<DesktopPersonBrowserState>,
        editableArtifactEditorState: State<ScreenState<EditableArtifactEditorState>>,
        startAddingAccount: () -> Unit,
        prepareAttachment: (DesktopAttachmentTransfer, DesktopAttachmentInputOrigin, String, String) -> Unit,
    ) {
        // desktopPaneMode looks at the window width in dp, and only the Focus mode gives compact
        // navigation.
        val compactNavigation = desktopPaneMode(maxWidth.value) == DesktopPaneMode.Focus
        // The wing gets the width left after the navigation, floored at 0.dp. For example, a
        // 200.dp window with a 240.dp navigation would give 0.dp rather than -40.dp.
        val workspaceWidth = (maxWidth - desktopNavigationWidth(compactNavigation)).coerceAtLeast(0.dp)
        Row(Modifier.fillMaxSize()) {
            // The navigation slides along x by navigationOffset and fades by navigationAlpha.
            // Before entrance these sit at -14 and 0 (see renderContent).
            Box(
                Modifier.offset(x = navigationOffset.value.dp)
                    .alpha(navigationAlpha.value),
            ) {
                // The selected tab passed in is the route's owner tab. The theme toggle sends the
                // opposite of the current darkTheme. The developer-tools action is null when there
                // are no diagnostics.
                DesktopNavigation(
                    compactNavigation,
                    route.value.ownerTab,
                    sessionSwitcher.value,
                    threadSearchRequestId.intValue,
                    darkTheme,
                    { navigateTo(route, it.route) },
                    startAddingAccount,
                    { sessionId -> experience.selectSession(sessionId) },
                    { onDarkThemeChange(!darkTheme) },
                    onSignOut,
                    developerDiagnostics?.let { diagnostics ->
                        {
                            // The event is recorded before the flag turns on. The overlay composed
                            // at the end of this function reads that same flag.
                            diagnostics.recordUiEvent("developer_tools_opened")
                            developerToolsVisible.value = true
                        }
                    },
                )
            }
            // The room takes the remaining width through weight(1f) and shifts along y by
            // roomOffset, which starts at 12 before entrance.
            Box(
                Modifier.weight(1f)
                    .fillMaxHeight()
                    .offset(y = roomOffset.value.dp)
                    .alpha(roomAlpha.value),
            ) {
                // Content is picked by the route's owner tab, so every route with the same owner
                // shares that tab's content. Settings also receives the full route.
                when (route.value.ownerTab) {
                    AgentTab.Home -> {
                        if (workspaceReady) DesktopHomeRoute(
                            experience,
                            liveStatus,
                            threadMediaContentLoader,
                            threadMediaContentStreamLoader,
                            threadMediaCache,
                            buddyName,
                            personName.value,
                            selectedThread,
                            selectedThreadAppearance.value,
                            onThreadAppearanceChange,
                            darkTheme,
                            workspace.draft,
                            { draft -> updateWorkspace { it.copy(draft = draft) } },
                            workspace.position,
                            { position -> updateWorkspace { it.copy(position = position) } },
                            pendingAttachments,
                            attachmentBusy,
                            attachmentError ?: workspaceNotice.value,
                            attachmentInputOrigin,
                            {
                                // Choosing a file needs a selected thread. Here sessionId equals
                                // composerDraftKey, because the selected thread was found by
                                // matching selectedSessionId.
                                if (selectedThreadAccountId != null && selectedThreadSessionId != null) {
                                    val accountId = selectedThreadAccountId
                                    val sessionId = selectedThreadSessionId
                                    try {
                                        // A null result means nothing was chosen, and the composer
                                        // state is left as it was.
                                        val source = attachmentIntake.chooseSourceFile(desktopWindow)
                                        if (source != null) {
                                            prepareAttachment(
                                                DesktopAttachmentTransfer.FilePath(source),
                                                DesktopAttachmentInputOrigin.Chooser,
                                                accountId,
                                                sessionId,
                                            )
                                        }
                                    } catch (e: Exception) {
                                        // This catches exceptions thrown synchronously by the
                                        // chooser or by prepareAttachment. It clears the busy flag
                                        // and stores the failure message for this session.
                                        // Failures inside the coroutine launched by
                                        // prepareAttachment do not reach this catch.
                                        composerAttachmentStore.update(sessionId) { it.copy(attachmentBusy = false) }
                                        reportAttachmentFailure(composerAttachmentStore, this@VxbeDesktopAppRenderer, e, sessionId)
                                    }
                                }
                            },
                            { transferable, origin ->
                                val source = desktopAttachmentTransfer(transferable)
                                // Returns true only when the drop was taken: a thread is selected,
                                // no preparation is running, and the transferable converts to a
                                // source. Any other case returns false.
                                if (selectedThreadAccountId != null && selectedThreadSessionId != null &&
                                    !attachmentBusy && source != null
                                ) {
                                    prepareAttachment(
                                        source,
                                        origin,
                                        selectedThreadAccountId,
                                        selectedThreadSessionId,
                                    )
                                    true
                                } else {
                                    false
                                }
                            },
                            {
                                // The attachment to discard is read from the list of this
                                // composition, and then the store's last entry is dropped. With an
                                // empty list, dropLast(1) leaves it empty and no discard is
                                // launched.
                                val attachmentToDiscard = pendingAttachments.lastOrNull()
                                composerAttachmentStore.update(composerDraftKey) {
                                    it.copy(pendingAttachments = it.pendingAttachments.dropLast(1))
                                }
                                if (attachmentToDiscard != null) {
                                    // The discard runs in a coroutine, so the click handler
                                    // returns at once.
                                    scope.launch(block = VisualAttachmentDiscard(this@VxbeDesktopAppRenderer, attachmentToDiscard))
                                }
                            },
                            { text ->
                                // The pending attachments go out with the text and leave the
                                // composer; with none pending, the text goes out alone.
                                val attachments = composerAttachmentStore.takePendingForSend(composerDraftKey)
                                // takePendingForSend is called before either send, so the
                                // attachments are taken out of the composer whichever branch runs.
                                if (attachments.isEmpty()) {
                                    experience.sendMessage(text)
                                } else {
                                    experience.sendMessageWithAttachments(text, attachments)
                                }
                            },
                            previewSavedItem,
                            openPersonBrowserLink,
                            liveHandoff.value,
                            { handoffId -> route.value = AgentRoute.LiveHandoff(handoffId) },
                            { initialConversationRendered.value = true },
                            if (compactNavigation) workingTodo.value else null,
                            openEditableArtifact,
                            { sessionId ->
                                closeSavedPreview()
                                // The saved preview closes and any earlier notice is cleared
                                // before the picker opens. A rejected pick then shows only its own
                                // message.
                                editableArtifactUploadNotice.value = null
                                when (val pick = chooseDesktopEditableArtifactUpload(desktopWindow)) {
                                    is DesktopEditableArtifactUploadPick.Ready ->
                                        experience.uploadEditableArtifact(sessionId, pick.fileName, pick.text)
                                    is DesktopEditableArtifactUploadPick.Rejected ->
                                        editableArtifactUploadNotice.value = pick.message
                                    // Cancelling uploads nothing and leaves the notice cleared.
                                    DesktopEditableArtifactUploadPick.Cancelled -> Unit
                                }
                            },
                            editableArtifactUploadNotice.value,
                            desktopFirstConversationIntroductionVisible(
                                initialConversationLoadComplete.value,
                                sessionSwitcher.value,
                            ),
                        ) else if (workspaceSwitchFailed) Column(
                            Modifier.align(Alignment.Center),
                        ) {
                            // This column shows only when the store reports SwitchFailed for the
                            // selected account.
                            Text("Your saved place on this device couldn't be updated.")
                            // Retry reloads the account in a coroutine. With no selected account,
                            // the button does nothing.
                            VxbeButton({
                                selectedThreadAccountId?.let { accountId ->
                                    scope.launch(block = ThreadAccountLoader(this@VxbeDesktopAppRenderer, accountId))
                                }
                            }) { Text("Retry") }
                        } else Text(
                            "Opening your saved place…",
                            Modifier.align(Alignment.Center),
                        )
                    }

                    // Files gets the same preview and editor callbacks as Home, so previews opened
                    // here also update the workspace reference.
                    AgentTab.Files -> DesktopAccountFilesRoute(
                        experience,
                        previewSavedItem,
                        openEditableArtifact,
                        savedFileStatus,
                    )

                    // Settings receives the whole route as well as a callback that sets it
                    // directly, without going through navigateTo.
                    AgentTab.Settings -> DesktopSettingsRoute(
                        experience,
                        route.value,
                        darkTheme,
                        notificationSettings.value,
                        { enabled ->
                            notificationSettingsStore.setNotificationsEnabled(enabled)
                            // The store is written first and then the in-memory state is replaced.
                            // OffScreenAttentionEffect reads that same holder.
                            notificationSettings.value = NotificationSettingsState(enabled)
                        },
                        updates,
                        { draft -> updateWorkspace { it.copy(draft = draft) } },
                        { chooseDesktopAccountDataExportDestination(desktopWindow) },
                        onSignOut,
                        { route.value = it },
                    )
                }
            }
            // The preview value is read once, so the occupant choice and the panel it draws see
            // the same state within this composition.
            val previewState = savedFilePreviewState.value
            // Each flag reports whether one possible wing user has content. Working notes count
            // only while the route's owner tab is Home. desktopWingOccupant then picks the one to
            // show.
            val wingOccupant = desktopWingOccupant(
                route.value is AgentRoute.LiveHandoff,
                personBrowserState.value !is DesktopPersonBrowserState.Idle,
                previewState != null,
                editableArtifactEditorState.value !is ScreenState.Idle,
                workingTodo.value != null && route.value.ownerTab == AgentTab.Home,
                compactNavigation,
            )
            // The wing shares the room's entrance offset and fade. It calls renderOccupant with
            // the occupant it chooses to show.
            DesktopWing(
                wingOccupant,
                workspaceWidth,
                compactNavigation,
                animationsEnabled,
                Modifier.offset(y = roomOffset.value.dp)
                    .alpha(roomAlpha.value),
            ) { activeOccupant ->
                renderOccupant(
                    activeOccupant,
                    previewState,
                    closeSavedPreview,
                    route,
                    personBrowserState,
                    openPersonBrowserLink,
                    liveHandoff,
                    editableArtifactEditorState,
                    workingTodo,
                )
            }
        }
        // Composed after the Row, so the overlay sits above the whole workspace while the flag is
        // on.
        if (developerToolsVisible.value) developerDiagnostics?.let { diagnostics ->
            DesktopDeveloperToolsOverlay(
                diagnostics,
                {
                    diagnostics.recordUiEvent("developer_tools_closed")
                    developerToolsVisible.value = false
                },
                Modifier.fillMaxSize(),
            )
        }
        // Visible while the initial workspace is not ready. It is composed last, so it covers
        // everything above until readiness turns true.
        DesktopWorkspaceArrivalOverlay(
            !initialWorkspaceReady,
            darkTheme,
            Modifier.fillMaxSize(),
        )
    }

    // Fills the window with either the setup gate or the workspace, and hosts the
    // connected-app authorization coordinator next to it.
    @Composable
    private fun renderDesktopContent(
        setupGate: DesktopSetupGate,
        connectedAppAuthorization: State<ConnectedAppAuthorization?>,
        connectedAppsState: State<ScreenState<ConnectedAppsContent>>,
        setupGateContent: @Composable () -> Unit,
        workspaceContent: @Composable BoxWithConstraintsScope.() -> Unit,
    ) {
        // Any gate other than None replaces the workspace with setupGateContent.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            DesktopSetupGateOrWorkspace(
                setupGate != DesktopSetupGate.None,
                setupGateContent,
                workspaceContent,
            )
        }
        // The coordinator is composed beside the Surface, so it stays in the composition whichever
        // of the gate or the workspace is shown.
        val authorization = connectedAppAuthorization.value
        // operation is null when contentOrNull yields no content.
        val operation = connectedAppsState.value.contentOrNull()?.operation
        // Keyed on the renderer, so the coordinator gets the same two callbacks across
        // recompositions.
        val restartAuthorization = remember(this) {
            { authorization: ConnectedAppAuthorization ->
                experience.restartConnectedAppAuthorization(authorization.providerKey)
            }
        }
        val completeAuthorization = remember(this) {
            { flowId: String, providerKey: String ->
                experience.completeConnectedAppAuthorization(flowId, providerKey)
            }
        }
        DesktopConnectedAppAuthorizationCoordinator(
            authorization,
            operation,
            restartAuthorization,
            completeAuthorization,
        )
    }

    // Root content: wires workspace state, entrance transitions, effects and window shortcuts.
    @Composable
    private fun renderContent() {
        // The single route holder. Every navigation helper and callback below writes to this same
        // object.
        val routeState = remember { mutableStateOf<AgentRoute>(AgentRoute.Home) }
        var route by routeState
        // Starts at 0. Only findThread, reached through the shortcut handler, raises it.
        val threadSearchRequestId = remember { mutableIntStateOf(0) }
        // Keyed on developerDiagnostics, so a different diagnostics object resets the tools to
        // hidden.
        val developerToolsVisible = remember(developerDiagnostics) { mutableStateOf(false) }
        // Remembered with no key, so pending attachments and busy flags survive recomposition but
        // are shared across all threads by draft key.
        val composerAttachmentStore = remember { DesktopComposerAttachmentStore() }
        val notificationSettingsStore = remember { DesktopNotificationSettingsStore() }
        // The store is read once per store instance. Later changes arrive through the Settings
        // callback, which writes both the store and this holder.
        val notificationSettingsHolder = remember(notificationSettingsStore) {
            mutableStateOf(
                NotificationSettingsState(notificationSettingsStore.notificationsEnabled())
            )
        }
        var notificationSettings by notificationSettingsHolder
        val scope = rememberCoroutineScope()
        // One instance per composition. It is shared by the focus listener and by every
        // prepareAttachment call.
        val hevcSendResumption = remember { DesktopHevcSendResumption() }

        // Several flows are kept both as holders and as delegated values. Child composables and
        // effects get the holder, so they read the value current when they run.
        val sessionSwitcherHolder = experience.sessionSwitcher.collectAsState()
        val sessionSwitcher by sessionSwitcherHolder
        val initialConversationLoadCompleteHolder = experience.initialConversationLoadComplete.collectAsState()
        val initialConversationLoadComplete by initialConversationLoadCompleteHolder
        val buddyCoreState by experience.buddyCore.collectAsState()
        val liveHandoffHolder = experience.liveHandoff.collectAsState()
        val liveHandoff by liveHandoffHolder
        val personBrowserHolder = personBrowserRuntime.state.collectAsState()
        val personBrowserState by personBrowserHolder
        val connectedAppAuthorizationHolder = experience.connectedAppAuthorization.collectAsState()
        val connectedAppAuthorization by connectedAppAuthorizationHolder
        val connectedAppsHolder = experience.connectedAppsState.collectAsState()
        val connectedAppsState by connectedAppsHolder
        val buddyAccessState by experience.buddyAccess.collectAsState()
        // Access counts as resolved only once its state is Loaded. Until then, both gate functions
        // and readiness treat it as unresolved.
        val buddyAccessResolved = buddyAccessState is ScreenState.Loaded
        val hasBuddyAccess = buddyAccessState.hasBuddyAccess()
        val accountSetup by experience.accountSetup.collectAsState()
        // The gate choice also takes the current route, so navigating can change which gate is
        // shown.
        val setupGate = desktopSetupGate(
            buddyAccessResolved = buddyAccessResolved,
            hasBuddyAccess = hasBuddyAccess,
            accountSetup = accountSetup,
            route = route,
        )
        // Only FinishSetup and Retry count as shown here. renderDesktopContent hides the workspace
        // for any gate other than None, so other gates hide it without counting as shown.
        val setupGateShown = setupGate == DesktopSetupGate.FinishSetup ||
            setupGate == DesktopSetupGate.Retry
        // Passed to createThread and to the shortcut handler. While it is true, creating a thread
        // only returns to Home.
        val setupHoldsWorkspace = desktopSetupHoldsWorkspace(
            buddyAccessResolved = buddyAccessResolved,
            hasBuddyAccess = hasBuddyAccess,
            accountSetup = accountSetup,
        )
        // Remembered with no key, so attention tracking keeps its history for the whole
        // composition.
        val tracker = remember { OffScreenAttentionTracker() }
        // Starts from the window's current focus and is handed to the focus listener installed
        // below. A new window starts again from its own focus.
        val windowFocusedHolder = remember(desktopWindow) {
            mutableStateOf(desktopWindow.isFocused)
        }
        val windowFocused by windowFocusedHolder
        // Keyed on experience, so a new experience starts as not yet rendered. The Home route's
        // first-render callback sets it to true.
        val initialConversationRenderedHolder = remember(experience) { mutableStateOf(false) }
        var initialConversationRendered by initialConversationRenderedHolder
        // Drives both the entrance transition and the arrival overlay.
        val initialWorkspaceReady = desktopWorkspaceReady(
            initialConversationLoadComplete = initialConversationLoadComplete,
            initialConversationRendered = initialConversationRendered,
            buddyAccessResolved = buddyAccessResolved,
            hasBuddyAccess = hasBuddyAccess,
            setupGate = setupGate,
        )
        // Computed once per composition, so changing the setting later has no effect until the
        // content is composed again.
        val animationsEnabled = remember { desktopAnimationsEnabled() }
        // Once access resolves to no access, the route is forced back to Home. The effect reruns
        // only when either flag changes.
        LaunchedEffect(buddyAccessResolved, hasBuddyAccess) {
            if (buddyAccessResolved && !hasBuddyAccess) {
                route = AgentRoute.Home
            }
        }
        // One transition drives four values. When readiness turns true they move from hidden
        // (alpha 0, navigation x -14, room y 12) to shown (1, 0, 0), each with its own spec.
        val workspaceEntrance = updateTransition(
            targetState = initialWorkspaceReady,
            label = "Desktop workspace entrance",
        )
        val navigationAlpha = workspaceEntrance.animateFloat(
            transitionSpec = { navigationAlphaRevealSpec(animationsEnabled, this) },
            label = "Desktop workspace navigation alpha",
        ) { ready ->
            if (ready) 1f else 0f
        }
        // The negative x offset starts the navigation 14.dp to the left of its place.
        val navigationOffset = workspaceEntrance.animateFloat(
            transitionSpec = { navigationOffsetRevealSpec(animationsEnabled, this) },
            label = "Desktop workspace navigation offset",
        ) { ready ->
            if (ready) 0f else -14f
        }
        val roomAlpha = workspaceEntrance.animateFloat(
            transitionSpec = { roomAlphaRevealSpec(animationsEnabled, this) },
            label = "Desktop workspace room alpha",
        ) { ready ->
            if (ready) 1f else 0f
        }
        // The positive y offset starts the room and the wing 12.dp below their place.
        val roomOffset = workspaceEntrance.animateFloat(
            transitionSpec = { roomOffsetRevealSpec(animationsEnabled, this) },
            label = "Desktop workspace room offset",
        ) { ready ->
            if (ready) 0f else 12f
        }
        // The focus listener is added once per window, so it reads this State rather than a
        // captured Boolean.
        val currentSetupGateShown = rememberUpdatedState(setupGateShown)
        // Keyed on the window alone. Changes to the gate flag reach the listener through
        // currentSetupGateShown instead of re-registering it.
        DisposableEffect(desktopWindow) {
            trackWindowFocus(
                hevcSendResumption = hevcSendResumption,
                windowFocused = windowFocusedHolder,
                currentSetupGateShown = currentSetupGateShown,
                composerAttachmentStore = composerAttachmentStore,
                scope = scope,
            )
        }
        // Restarts whenever the gate changes. setupGateShown is captured from the same composition
        // as the new gate.
        LaunchedEffect(setupGate) {
            refreshAccountSetupWhileShown(this@VxbeDesktopAppRenderer, setupGateShown)
        }
        // Uses "Buddy" until the buddy core state is Loaded.
        val buddyName = (buddyCoreState as? BuddyCoreScreenState.Loaded)?.buddyName ?: "Buddy"
        val personNameHolder = experience.personName.collectAsState()
        val savedFilePreviewHolder = savedFilePreview.state.collectAsState()
        val savedFilePreviewState by savedFilePreviewHolder
        // The preview's file reference and unavailable flag are both null when nothing is
        // previewed.
        val savedFilePreviewValue = savedFilePreviewState
        val accountFileReference = savedFilePreviewValue?.item?.accountFileReference
        val savedPreviewUnavailable = savedFilePreviewValue?.unavailable
        // Restarts when the previewed reference or its unavailable flag changes. It receives the
        // holder, so it reads the preview state at the time it runs.
        LaunchedEffect(accountFileReference, savedPreviewUnavailable) {
            refreshAccountFilesIfUnavailable(this@VxbeDesktopAppRenderer, savedFilePreviewHolder)
        }
        // Keyed on the preview instance, so that instance is closed when the effect leaves or the
        // instance changes.
        DisposableEffect(savedFilePreview) {
            closeSavedFilePreviewOnDispose(this)
        }
        val editableArtifactEditorHolder = experience.editableArtifactEditor.collectAsState()
        // Remembered with no key, so a notice stays set across thread switches until the next
        // upload attempt clears it.
        val editableArtifactUploadNotice = remember {
            mutableStateOf<String?>(null)
        }
        val workingTodoHolder = experience.workingTodo.collectAsState()
        // The selected thread is the one whose session id equals selectedSessionId. It is null
        // when nothing is selected or no thread matches.
        val selectedThread = sessionSwitcher
            .threads
            .firstOrNull { thread ->
                thread.session.sessionId == sessionSwitcher.selectedSessionId
            }
        val selectedThreadAccountId = selectedThread?.session?.accountId
        val selectedThreadSessionId = selectedThread?.session?.sessionId
        // Rebuilt each composition, so it always opens links under the currently selected account.
        val openPersonBrowserLink = { url: String -> openInPersonBrowser(selectedThreadAccountId, url) }
        // Uses the selected thread's account, or the first thread's account when none is selected.
        // For example, threads A/s1, A/s2 and B/s3 with nothing selected give account A and the
        // ids {s1, s2}.
        val threadAppearanceAccountId = selectedThreadAccountId
            ?: sessionSwitcher.threads.firstOrNull()?.session?.accountId
        val currentThreadAppearanceSessionIds = sessionSwitcher
            .threads
            .filter { thread -> thread.session.accountId == threadAppearanceAccountId }
            .map { thread -> thread.session.sessionId }
            .toSet()
        // Effect keys are compared by equality, so a new set with the same ids does not restart
        // the cleanup.
        LaunchedEffect(threadAppearanceAccountId, currentThreadAppearanceSessionIds) {
            retainCurrentThreadAppearances(
                renderer = this@VxbeDesktopAppRenderer,
                accountId = threadAppearanceAccountId,
                currentSessionIds = currentThreadAppearanceSessionIds,
            )
        }
        // Keyed on both ids, so switching threads reloads the stored appearance. Without both ids
        // the holder starts at Classic.
        val selectedThreadAppearanceHolder = remember(
            selectedThreadAccountId,
            selectedThreadSessionId,
        ) {
            mutableStateOf(
                if (selectedThreadAccountId != null && selectedThreadSessionId != null) {
                    presentation.preferencesStore.threadAppearance(selectedThreadAccountId, selectedThreadSessionId)
                } else {
                    ThreadAppearance.Classic
                },
            )
        }
        var selectedThreadAppearance by selectedThreadAppearanceHolder
        // With both ids present, updateThreadAppearance has already set the holder. The assignment
        // after it also applies the change in memory when an id is null, though nothing is stored
        // then.
        val onThreadAppearanceChange: (ThreadAppearance) -> Unit = { appearance ->
            updateThreadAppearance(
                selectedThreadAccountId = selectedThreadAccountId,
                selectedThreadSessionId = selectedThreadSessionId,
                selectedThreadAppearance = selectedThreadAppearanceHolder,
                appearance = appearance,
            )
            selectedThreadAppearance = appearance
        }
        // The key is the selected session id, or the literal "no-thread" when none is selected.
        // Composer attachments and the workspace conversation are both looked up with it.
        val composerDraftKey = sessionSwitcher.selectedSessionId ?: "no-thread"
        val workspaceReadiness by workspaceStore.readiness.collectAsState()
        // For selected account a1, the workspace is ready only when readiness equals Ready(a1).
        // Ready for another account leaves it not ready.
        val workspaceReady = selectedThreadAccountId == null ||
            workspaceReadiness == DesktopWorkspaceReadiness.Ready(selectedThreadAccountId)
        val workspaceSwitchFailed = selectedThreadAccountId != null &&
            workspaceReadiness == DesktopWorkspaceReadiness.SwitchFailed(selectedThreadAccountId)
        // A failed switch counts as rendered. This feeds desktopWorkspaceReady, so the entrance is
        // not held on a conversation that cannot open.
        LaunchedEffect(workspaceSwitchFailed) {
            if (workspaceSwitchFailed) {
                initialConversationRendered = true
            }
        }
        // With no thread selected, this reads the entry under a null account and the "no-thread"
        // key.
        val workspace = workspaceStore.conversation(
            accountId = selectedThreadAccountId,
            sessionId = composerDraftKey,
        )
        val workspaceNotice = workspaceStore.notice.collectAsState()
        // Rebuilt each composition, so every workspace write targets the thread selected at that
        // time.
        val updateWorkspace: ((DesktopConversationWorkspace) -> DesktopConversationWorkspace) -> Unit =
            { transform: (DesktopConversationWorkspace) -> DesktopConversationWorkspace ->
                this@VxbeDesktopAppRenderer.updateWorkspace(
                    selectedThreadAccountId = selectedThreadAccountId,
                    selectedThreadSessionId = selectedThreadSessionId,
                    transform = transform,
                )
            }
        // Both preview callbacks go through the same updateWorkspace. closeSavedPreview is given
        // routeState, so the route is read when it is called.
        val previewSavedItem: (SavedItem) -> Unit = { item: SavedItem -> this@VxbeDesktopAppRenderer.previewSavedItem(updateWorkspace = updateWorkspace, item = item) }
        val closeSavedPreview: () -> Unit = { closeSavedFilePreview(updateWorkspace = updateWorkspace, route = routeState) }
        val openEditableArtifact: (String, String) -> Unit = { sessionId: String, artifactId: String ->
            // The document takes the wing, so an open saved preview closes first.
            closeSavedPreview()
            experience.openEditableArtifact(sessionId, artifactId)
        }
        // All four composer fields come from one state read for the current draft key.
        val composerAttachmentState = composerAttachmentStore.stateFor(composerDraftKey)
        val pendingAttachments = composerAttachmentState.pendingAttachments
        val attachmentBusy = composerAttachmentState.attachmentBusy
        val attachmentError = composerAttachmentState.attachmentError
        val attachmentInputOrigin = composerAttachmentState.attachmentInputOrigin
        // Null unless the route is a live handoff.
        val liveHandoffRoute = route as? AgentRoute.LiveHandoff
        // The attention version falls back to the open check-in count. For example, needsYouCount
        // 2 with no version gives 2L. The buddy-started version falls back to 0L.
        val offScreenAttentionSnapshots = sessionSwitcher
            .threads
            .map { thread ->
                OffScreenAttentionSnapshot(
                    accountId = thread.session.accountId,
                    sessionId = thread.session.sessionId,
                    openCheckInCount = thread.session.needsYouCount,
                    attentionVersion = thread.session.needsYouAttentionVersion
                        ?: thread.session.needsYouCount.toLong(),
                    buddyStartedMessageVersion = thread.session.buddyStartedMessageVersion ?: 0L,
                )
            }
        // The effect receives holders for the switcher, focus and notification settings, so it can
        // read their values whenever it runs.
        OffScreenAttentionEffect(
            offScreenAttentionTracker = tracker,
            selectedThreadAccountId = selectedThreadAccountId,
            initialWorkspaceReady = initialWorkspaceReady,
            offScreenAttentionSnapshots = offScreenAttentionSnapshots,
            renderer = this,
            sessionSwitcher = sessionSwitcherHolder,
            windowFocused = windowFocusedHolder,
            notificationSettings = notificationSettingsHolder,
        )
        // Receives the route holder and the failure flag together with the selected ids.
        WorkspaceSelectionEffect(
            renderer = this,
            selectedThreadAccountId = selectedThreadAccountId,
            selectedThreadSessionId = selectedThreadSessionId,
            workspaceSwitchFailed = workspaceSwitchFailed,
            route = routeState,
        )
        // Reruns when the routed handoff id, the experience's handoff id or its canOpen flag
        // changes. A fresh LiveHandoffSync is built and invoked in the effect's coroutine scope
        // each time.
        LaunchedEffect(liveHandoffRoute?.handoffId, liveHandoff.liveHandoff?.handoffId, liveHandoff.liveHandoff?.canOpen) {
            LiveHandoffSync(liveHandoffRoute, this@VxbeDesktopAppRenderer, liveHandoffHolder, routeState).invoke(this)
        }
        // Keyed on the routed handoff id, which is null when the route is not a live handoff.
        DisposableEffect(liveHandoffRoute?.handoffId) {
            HandoffDisposable(liveHandoffRoute?.handoffId, this@VxbeDesktopAppRenderer)
        }
        // A new handler is built every composition with the current setupHoldsWorkspace.
        // rememberUpdatedState makes it the one the installed lambda calls.
        val currentWindowShortcutHandler = rememberUpdatedState<(KeyEvent) -> Boolean>(
            CurrentWindowShortcutHandler(routeState, setupHoldsWorkspace, this, threadSearchRequestId),
        )
        DisposableEffect(windowShortcutDispatcher) {
            // The installed lambda reads the State on each key event instead of capturing one
            // handler. One install per dispatcher therefore stays current.
            val installedHandler = { event: KeyEvent -> currentWindowShortcutHandlerOf(currentWindowShortcutHandler)(event) }
            windowShortcutDispatcher.install(installedHandler)
            // The disposable receives the same lambda instance that was installed.
            ShortcutHandlerDisposable(this@VxbeDesktopAppRenderer, installedHandler)
        }

        // The theme follows the selected thread's appearance, so an appearance change recolours
        // the whole window.
        VxbeDesktopTheme(darkTheme = darkTheme, threadAppearance = selectedThreadAppearance) {
            renderDesktopContent(
                setupGate = setupGate,
                connectedAppAuthorization = connectedAppAuthorizationHolder,
                connectedAppsState = connectedAppsHolder,
                setupGateContent = {
                    DesktopSetupGateScreen(
                        gate = setupGate,
                        accountSetup = accountSetup,
                        webSetupUrl = webSetupUrl,
                        darkTheme = darkTheme,
                        onRetry = experience::refreshAccountSetup,
                        onOpenPrivacy = { navigateTo(routeState, AgentRoute.Privacy) },
                        onSignOut = onSignOut,
                    )
                },
                workspaceContent = {
                    DesktopWorkspaceContent(
                        initialWorkspaceReady = initialWorkspaceReady,
                        animationsEnabled = animationsEnabled,
                        navigationOffset = navigationOffset,
                        navigationAlpha = navigationAlpha,
                        route = routeState,
                        sessionSwitcher = sessionSwitcherHolder,
                        threadSearchRequestId = threadSearchRequestId,
                        developerToolsVisible = developerToolsVisible,
                        roomOffset = roomOffset,
                        roomAlpha = roomAlpha,
                        workspaceReady = workspaceReady,
                        workspace = workspace,
                        attachmentError = attachmentError,
                        buddyName = buddyName,
                        selectedThread = selectedThread,
                        onThreadAppearanceChange = onThreadAppearanceChange,
                        updateWorkspace = updateWorkspace,
                        pendingAttachments = pendingAttachments,
                        attachmentBusy = attachmentBusy,
                        attachmentInputOrigin = attachmentInputOrigin,
                        selectedThreadAccountId = selectedThreadAccountId,
                        selectedThreadSessionId = selectedThreadSessionId,
                        composerAttachmentStore = composerAttachmentStore,
                        scope = scope,
                        composerDraftKey = composerDraftKey,
                        previewSavedItem = previewSavedItem,
                        openPersonBrowserLink = openPersonBrowserLink,
                        initialConversationRendered = initialConversationRenderedHolder,
                        openEditableArtifact = openEditableArtifact,
                        closeSavedPreview = closeSavedPreview,
                        workspaceSwitchFailed = workspaceSwitchFailed,
                        notificationSettingsStore = notificationSettingsStore,
                        notificationSettings = notificationSettingsHolder,
                        personName = personNameHolder,
                        selectedThreadAppearance = selectedThreadAppearanceHolder,
                        workspaceNotice = workspaceNotice,
                        liveHandoff = liveHandoffHolder,
                        workingTodo = workingTodoHolder,
                        editableArtifactUploadNotice = editableArtifactUploadNotice,
                        initialConversationLoadComplete = initialConversationLoadCompleteHolder,
                        savedFilePreviewState = savedFilePreviewHolder,
                        personBrowserState = personBrowserHolder,
                        editableArtifactEditorState = editableArtifactEditorHolder,
                        startAddingAccount = CreateThreadAction(setupHoldsWorkspace, this@VxbeDesktopAppRenderer, routeState),
                        prepareAttachment = { source, origin, accountId, sessionId ->
                            prepareAttachment(
                                composerAttachmentStore = composerAttachmentStore,
                                hevcSendResumption = hevcSendResumption,
                                scope = scope,
                                renderer = this@VxbeDesktopAppRenderer,
                                source = source,
                                origin = origin,
                                accountId = accountId,
                                sessionId = sessionId,
                            )
                        },
                    )
                },
            )
        }
    }

    /**
     * Only attachmentError changes. The busy flag is left as it is, so callers that need it
     * cleared, such as the chooser's catch, reset it separately.
     */
    private fun preparationFailurePresentation(
        failure: DesktopAttachmentPreparationFailurePresentation,
        state: DesktopComposerAttachmentState,
    ): DesktopComposerAttachmentState {
        return state.copy(
            attachmentError = failure.message,
        )
    }
    /**
     * Marks the conversation busy, clears any earlier error and records where the input came from.
     * prepareAttachment's busy check refuses a second start while this holds.
     */
    private fun DesktopComposerAttachmentState.beginPreparing(
        inputOrigin: DesktopAttachmentInputOrigin,
    ): DesktopComposerAttachmentState {
        return copy(
            attachmentBusy = true,
            attachmentError = null,
            attachmentInputOrigin = inputOrigin,
        )
    }

    // Readers and writers for the state holders kept by the composed content.
    companion object {
        /**
         * The navigation methods above read and write the route only through this pair.
         */
        internal fun route(routeState: MutableState<AgentRoute>): AgentRoute =
            routeState.value

        internal fun setRoute(routeState: MutableState<AgentRoute>, route: AgentRoute) {
            routeState.value = route
        }

        /**
         * Read and written by findThread to raise the search counter.
         */
        private fun threadSearchRequestId(threadSearchRequestIdState: MutableIntState): Int =
            threadSearchRequestIdState.intValue

        private fun setThreadSearchRequestId(threadSearchRequestIdState: MutableIntState, requestId: Int) {
            threadSearchRequestIdState.intValue = requestId
        }

        private fun developerToolsVisible(developerToolsVisibleState: MutableState<Boolean>): Boolean =
            developerToolsVisibleState.value

        private fun setDeveloperToolsVisible(developerToolsVisibleState: MutableState<Boolean>, visible: Boolean) {
            developerToolsVisibleState.value = visible
        }

        internal fun notificationSettings(
            notificationSettingsState: MutableState<NotificationSettingsState>,
        ): NotificationSettingsState = notificationSettingsState.value

        private fun setNotificationSettings(
            notificationSettingsState: MutableState<NotificationSettingsState>,
            state: NotificationSettingsState,
        ) {
            notificationSettingsState.value = state
        }

        /**
         * The failure message becomes this session's error without touching the busy flag. When
         * diagnostics exist, a warning is also recorded.
         */
        internal fun reportAttachmentFailure(
            composerAttachmentStore: DesktopComposerAttachmentStore,
            renderer: VxbeDesktopAppRenderer,
            error: Exception,
            sessionId: String,
        ) {
            val failure = desktopAttachmentPreparationFailurePresentation(error)
            composerAttachmentStore.update(sessionId) { state ->
                renderer.preparationFailurePresentation(failure, state)
            }
            // The event name is "attachment_" followed by the diagnostic code, so a code C is
            // recorded as attachment_C.
            renderer.developerDiagnostics?.record(
                "attachment_" + failure.diagnosticCode,
                "preparation_failed",
                DesktopDiagnosticSeverity.Warning,
                failure.diagnosticCode,
            )
        }

        /**
         * Called both from the chooser callback and from the drop handling passed down through
         * DesktopWorkspaceContent.
         */
        internal fun prepareAttachment(
            composerAttachmentStore: DesktopComposerAttachmentStore,
            hevcSendResumption: DesktopHevcSendResumption,
            scope: CoroutineScope,
            renderer: VxbeDesktopAppRenderer,
            source: DesktopAttachmentTransfer,
            origin: DesktopAttachmentInputOrigin,
            accountId: String,
            sessionId: String,
        ) {
            // Only one preparation may run per conversation at a time.
            if (composerAttachmentStore.stateFor(sessionId).attachmentBusy) {
                return
            }
            // One request object is built and shared by the resumption and the completion, so both
            // refer to the same preparation.
            val request = DesktopAttachmentPreparationRequest(source, origin, accountId, sessionId)
            // The resumption hears about the request before the busy flag is set.
            hevcSendResumption.onPreparationStarted(request)
            // The busy flag is set synchronously, before the coroutine starts. A second call made
            // right after this one already sees the conversation as busy.
            composerAttachmentStore.update(sessionId) { state ->
                with(renderer) { state.beginPreparing(origin) }
            }
            // This function returns as soon as the coroutine is launched, with the state already
            // busy.
            scope.launch {
                completeAttachmentPreparation(
                    renderer,
                    source,
                    accountId,
                    sessionId,
                    composerAttachmentStore,
                    hevcSendResumption,
                    request,
                )
            }
        }

        /**
         * Reader for the session switcher holder handed to OffScreenAttentionEffect.
         */
        internal fun sessionSwitcher(sessionSwitcherState: State<SessionSwitcherState>): SessionSwitcherState =
            sessionSwitcherState.value

        private fun initialConversationLoadComplete(initialConversationLoadCompleteState: State<Boolean>): Boolean =
            initialConversationLoadCompleteState.value

        private fun buddyCoreState(buddyCoreState: State<BuddyCoreScreenState>): BuddyCoreScreenState =
            buddyCoreState.value

        internal fun liveHandoff(liveHandoffState: State<LiveHandoffViewState>): LiveHandoffViewState =
            liveHandoffState.value

        private fun personBrowserState(personBrowserState: State<DesktopPersonBrowserState>): DesktopPersonBrowserState =
            personBrowserState.value

        private fun connectedAppAuthorization(
            connectedAppAuthorizationState: State<ConnectedAppAuthorization>,
        ): ConnectedAppAuthorization = connectedAppAuthorizationState.value

        private fun connectedAppsState(
            connectedAppsState: State<ScreenState<ConnectedAppsContent>>,
        ): ScreenState<ConnectedAppsContent> = connectedAppsState.value

        private fun buddyAccessState(
            buddyAccessState: State<ScreenState<BuddyAccessContent>>,
        ): ScreenState<BuddyAccessContent> = buddyAccessState.value

        private fun accountSetup(accountSetupState: State<AccountSetupStatus>): AccountSetupStatus =
            accountSetupState.value

        /**
         * The window focus holder starts from desktopWindow.isFocused in renderContent.
         */
        internal fun windowFocused(windowFocusedState: MutableState<Boolean>): Boolean =
            windowFocusedState.value

        internal fun setWindowFocused(windowFocusedState: MutableState<Boolean>, focused: Boolean) {
            windowFocusedState.value = focused
        }

        private fun initialConversationRendered(initialConversationRenderedState: MutableState<Boolean>): Boolean =
            initialConversationRenderedState.value

        /**
         * Writer for the flag that desktopWorkspaceReady reads through renderContent.
         */
        internal fun setInitialConversationRendered(
            initialConversationRenderedState: MutableState<Boolean>,
            rendered: Boolean,
        ) {
            initialConversationRenderedState.value = rendered
        }

        private fun navigationAlpha(navigationAlphaState: State<Float>): Float =
            navigationAlphaState.value

        private fun navigationOffset(navigationOffsetState: State<Float>): Float =
            navigationOffsetState.value

        private fun roomAlpha(roomAlphaState: State<Float>): Float =
            roomAlphaState.value

        private fun roomOffset(roomOffsetState: State<Float>): Float =
            roomOffsetState.value

        internal fun currentSetupGateShown(currentSetupGateShownState: State<Boolean>): Boolean =
            currentSetupGateShownState.value

        private fun personName(personNameState: State<String>): String =
            personNameState.value

        internal fun savedFilePreviewState(
            savedFilePreviewState: State<DesktopSavedFilePreviewState>,
        ): DesktopSavedFilePreviewState = savedFilePreviewState.value

        private fun editableArtifactEditorState(
            editableArtifactEditorState: State<ScreenState<EditableArtifactEditorState>>,
        ): ScreenState<EditableArtifactEditorState> = editableArtifactEditorState.value

        private fun editableArtifactUploadNotice(editableArtifactUploadNoticeState: MutableState<String>): String =
            editableArtifactUploadNoticeState.value

        private fun setEditableArtifactUploadNotice(
            editableArtifactUploadNoticeState: MutableState<String>,
            notice: String,
        ) {
            editableArtifactUploadNoticeState.value = notice
        }
    }
}


/**
 * The helpers below unwrap or set the appearance, readiness and notice holders directly.
 */
private fun workingTodoOf(workingTodo: State<ModelWorkingTodoSnapshotModel>): ModelWorkingTodoSnapshotModel =
    workingTodo.value

private fun selectedThreadAppearanceOf(selectedThreadAppearance: MutableState<ThreadAppearance>) =
    selectedThreadAppearance.value

private fun setSelectedThreadAppearance(
    selectedThreadAppearance: MutableState<ThreadAppearance>,
    appearance: ThreadAppearance,
) {
    selectedThreadAppearance.value = appearance
}

private fun workspaceReadinessOf(workspaceReadiness: State<DesktopWorkspaceReadiness>): DesktopWorkspaceReadiness =
    workspaceReadiness.value

private fun workspaceNoticeOf(workspaceNotice: State<String>): String = workspaceNotice.value

/**
 * The installed shortcut lambda calls this on every key event to reach the latest handler.
 */
internal fun currentWindowShortcutHandlerOf(
    currentWindowShortcutHandler: State<(KeyEvent) -> Boolean>,
): (KeyEvent) -> Boolean = currentWindowShortcutHandler.value

// Entering uses staggered timings, leaving a short tween; with animations off everything snaps.
@Composable
internal fun navigationAlphaRevealSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Navigation alpha fades in over 360 ms after a 110 ms delay, finishing at 470 ms. Leaving
        // takes 120 ms with no delay.
        if (segment.targetState) tween(durationMillis = 360, delayMillis = 110) else tween(durationMillis = 120)
    } else {
        // With animations off, the value jumps straight to its target in both directions.
        snap()
    }

@Composable
private fun navigationOffsetRevealSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Navigation offset moves over 440 ms after 90 ms, finishing at 530 ms. The navigation
        // therefore settles before the room does.
        if (segment.targetState) tween(durationMillis = 440, delayMillis = 90) else tween(durationMillis = 120)
    } else {
        snap()
    }

@Composable
private fun roomAlphaRevealSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Room alpha starts last, at 180 ms, and runs 480 ms to finish at 660 ms.
        if (segment.targetState) tween(durationMillis = 480, delayMillis = 180) else tween(durationMillis = 120)
    } else {
        snap()
    }

@Composable
private fun roomOffsetRevealSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Room offset runs 520 ms after 150 ms, finishing at 670 ms, the latest of the four
        // values.
        if (segment.targetState) tween(durationMillis = 520, delayMillis = 150) else tween(durationMillis = 120)
    } else {
        snap()
    }

/**
 * Replaces any earlier reference. Only the two ids and the item's name are kept, not the whole
 * saved item.
 */
private fun previewReferenceUpdate(
    actionId: String,
    fileId: String,
    item: SavedItem,
    workspace: DesktopConversationWorkspace,
) = workspace.copy(
    preview =
        DesktopPreviewReference(
            actionId = actionId,
            fileId = fileId,
            name = item.name,
        ),
)

/**
 * Clears only the preview reference. Draft and position stay as they were.
 */
private fun clearPreviewUpdate(
    workspace: DesktopConversationWorkspace,
) = workspace.copy(preview = null)
