package space.pritezo.desktop

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.hasBuddyAccess
import space.pritezo.app.notifications.OffScreenAttentionSnapshot
import space.pritezo.app.notifications.OffScreenAttentionTracker
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.settings.NotificationSettingsState

internal class VxbeDesktopAppRenderer(
    private val presentation: DesktopAppPresentation,
) {

    // Root content: wires workspace state, entrance transitions, effects and window shortcuts.
    @Composable
    private fun renderContent() {
        var route by remember { mutableStateOf<AgentRoute>(AgentRoute.Home) }
        val threadSearchRequestId = remember { mutableIntStateOf(0) }
        // Keyed on developerDiagnostics, so the developer tools panel closes again whenever that
        // value changes.
        var developerToolsVisible by remember(developerDiagnostics) { mutableStateOf(false) }
        val composerAttachmentStore = remember { DesktopComposerAttachmentStore() }
        val notificationSettingsStore = remember { DesktopNotificationSettingsStore() }
        // Read from the store only once per store instance. Later edits come through
        // onNotificationSettingsChange and are not written back here.
        var notificationSettings by remember(notificationSettingsStore) {
            mutableStateOf(
                NotificationSettingsState(notificationSettingsStore.notificationsEnabled())
            )
        }
        val scope = rememberCoroutineScope()
        val hevcSendResumption = remember { DesktopHevcSendResumption() }

        val sessionSwitcher by experience.sessionSwitcher.collectAsState()
        val initialConversationLoadComplete by experience.initialConversationLoadComplete.collectAsState()
        val buddyCoreState by experience.buddyCore.collectAsState()
        val liveHandoff by experience.liveHandoff.collectAsState()
        val personBrowserState by personBrowserRuntime.state.collectAsState()
        val connectedAppAuthorization by experience.connectedAppAuthorization.collectAsState()
        val connectedAppsState by experience.connectedAppsState.collectAsState()
        val buddyAccessState by experience.buddyAccess.collectAsState()
        // Only a Loaded state counts as resolved. Loading and failure states keep the gate and the
        // route reset waiting.
        val buddyAccessResolved = buddyAccessState is ScreenState.Loaded
        val hasBuddyAccess = hasBuddyAccess(buddyAccessState)
        val accountSetup by experience.accountSetup.collectAsState()
        val setupGate = desktopSetupGate(
            buddyAccessResolved = buddyAccessResolved,
            hasBuddyAccess = hasBuddyAccess,
            accountSetup = accountSetup,
            route = route,
        )
        // Only FinishSetup and Retry put a setup screen in front of the workspace. Any other gate
        // value leaves it hidden.
        val setupGateShown = setupGate == DesktopSetupGate.FinishSetup ||
            setupGate == DesktopSetupGate.Retry
        val setupHoldsWorkspace = desktopSetupHoldsWorkspace(
            buddyAccessResolved = buddyAccessResolved,
            hasBuddyAccess = hasBuddyAccess,
            accountSetup = accountSetup,
        )
        val tracker = remember { OffScreenAttentionTracker() }
        // Starts from the window's current focus and is kept current by the focus callback in
        // windowEffect. A new window re-seeds it.
        var windowFocused by remember(desktopWindow) {
            mutableStateOf(desktopWindow.isFocused)
        }
        // Keyed on experience, so a new experience waits for its first conversation to render
        // before the entrance runs again.
        var initialConversationRendered by remember(experience) { mutableStateOf(false) }
        val initialWorkspaceReady = desktopWorkspaceReady(
            initialConversationLoadComplete = initialConversationLoadComplete,
            initialConversationRendered = initialConversationRendered,
            buddyAccessResolved = buddyAccessResolved,
            hasBuddyAccess = hasBuddyAccess,
            setupGate = setupGate,
        )
        // Computed once and kept for the life of this composition. A later change to the setting
        // is not picked up.
        val animationsEnabled = remember { desktopAnimationsEnabled() }
        // The route returns to Home only once access is known to be absent. While access is still
        // resolving, the current route stays.
        LaunchedEffect(buddyAccessResolved, hasBuddyAccess) {
            if (buddyAccessResolved && !hasBuddyAccess) {
                route = AgentRoute.Home
            }
        }
        val workspaceEntrance = updateTransition(
            targetState = initialWorkspaceReady,
            label = "Desktop workspace entrance",
        )
        val navigationAlpha by workspaceEntrance.animateFloat(
            transitionSpec = { navigationAlphaSpec(animationsEnabled) },
            label = "Desktop workspace navigation alpha",
        ) { ready ->
            if (ready) 1f else 0f
        }
        // Navigation starts at -14 and the room starts at 12. Both settle at 0 when ready, so they
        // slide in from opposite sides.
        val navigationOffset by workspaceEntrance.animateFloat(
            transitionSpec = { navigationOffsetSpec(animationsEnabled) },
            label = "Desktop workspace navigation offset",
        ) { ready ->
            if (ready) 0f else -14f
        }
        val roomAlpha by workspaceEntrance.animateFloat(
            transitionSpec = { roomAlphaSpec(animationsEnabled) },
            label = "Desktop workspace room alpha",
        ) { ready ->
            if (ready) 1f else 0f
        }
        val roomOffset by workspaceEntrance.animateFloat(
            transitionSpec = { roomOffsetSpec(animationsEnabled) },
            label = "Desktop workspace room offset",
        ) { ready ->
            if (ready) 0f else 12f
        }
        // The window effect below is keyed only on desktopWindow. Reading through this holder
        // gives it the latest gate flag without tearing down the window listeners.
        val currentSetupGateShown by rememberUpdatedState(setupGateShown)
        DisposableEffect(desktopWindow) {
            windowEffect(
                lifecycle = this,
                hevcSendResumption = hevcSendResumption,
                composerAttachmentStore = composerAttachmentStore,
                scope = scope,
                onWindowFocusChanged = { focused: Boolean -> windowFocused = focused },
                setupGateShown = { currentSetupGateShown },
            )
        }
        // Keyed on the gate itself rather than the shown flag. A switch such as FinishSetup to
        // Retry reruns the effect even though setupGateShown stays true.
        LaunchedEffect(setupGate) {
            setupGateEffect(setupGateShown)
        }
        // Falls back to "Buddy" until the buddy core has loaded.
        val buddyName = (buddyCoreState as? BuddyCoreScreenState.Loaded)?.buddyName ?: "Buddy"
        val personName by experience.personName.collectAsState()
        val savedFilePreviewState by savedFilePreview.state.collectAsState()
        val savedFilePreviewValue = savedFilePreviewState
        val accountFileReference = savedFilePreviewValue?.item?.accountFileReference
        val savedPreviewUnavailable = savedFilePreviewValue?.unavailable
        // Restarts only when the previewed file reference or its unavailable flag changes. Other
        // changes to the preview state leave the running effect alone.
        LaunchedEffect(accountFileReference, savedPreviewUnavailable) {
            savedFilePreviewEffect(savedFilePreviewState)
        }
        DisposableEffect(savedFilePreview) {
            savedFilePreviewDisposable(lifecycle = this)
        }
        val editableArtifactEditorState by experience.editableArtifactEditor.collectAsState()
        var editableArtifactUploadNotice by remember {
            mutableStateOf<String?>(null)
        }
        val workingTodo by experience.workingTodo.collectAsState()
        // Null when no session is selected or the selected id is not among the listed threads.
        val selectedThread = sessionSwitcher
            .threads
            .firstOrNull { thread ->
                thread.session.sessionId == sessionSwitcher.selectedSessionId
            }
        val selectedThreadAccountId = selectedThread?.session?.accountId
        val selectedThreadSessionId = selectedThread?.session?.sessionId
        val openPersonBrowserLink = { url: String -> openPersonBrowserLinkAction(selectedThreadAccountId, url) }
        // With no selection, the first thread's account supplies the appearance account. With no
        // threads at all, it is null.
        val threadAppearanceAccountId = selectedThreadAccountId
            ?: sessionSwitcher.threads.firstOrNull()?.session?.accountId
        // A set, so reordering the threads does not restart the appearance effect.
        val currentThreadAppearanceSessionIds = sessionSwitcher
            .threads
            .filter { thread -> thread.session.accountId == threadAppearanceAccountId }
            .map { thread -> thread.session.sessionId }
            .toSet()
        LaunchedEffect(threadAppearanceAccountId, currentThreadAppearanceSessionIds) {
            threadAppearanceEffect(
                accountId = threadAppearanceAccountId,
                currentThreadSessionIds = currentThreadAppearanceSessionIds,
            )
        }
        // Re-read from the preferences store whenever the selected thread changes. Classic is used
        // while either id is missing.
        var selectedThreadAppearance by remember(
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
        // The choice is persisted first, then applied to local state, so the theme updates without
        // reading the store again.
        val onThreadAppearanceChange: (ThreadAppearance) -> Unit = { appearance ->
            threadAppearanceChange(
                accountId = selectedThreadAccountId,
                sessionId = selectedThreadSessionId,
                appearance = appearance,
            )
            selectedThreadAppearance = appearance
        }
        // Every state without a selection shares the single "no-thread" key, so drafts and
        // attachments made then share one slot.
        val selectedSessionId = sessionSwitcher.selectedSessionId ?: "no-thread"
        val composerDraftKey = selectedSessionId
        val workspaceReadiness by workspaceStore.readiness.collectAsState()
        // With no selected account, the workspace counts as ready. Otherwise it must be Ready for
        // exactly that account, so Ready for a different account still counts as not ready.
        val workspaceReady = selectedThreadAccountId == null ||
            workspaceReadiness == DesktopWorkspaceReadiness.Ready(selectedThreadAccountId)
        val workspaceSwitchFailed = selectedThreadAccountId != null &&
            workspaceReadiness == DesktopWorkspaceReadiness.SwitchFailed(selectedThreadAccountId)
        // A failed switch marks the initial conversation as rendered, so the workspace entrance
        // can proceed.
        LaunchedEffect(workspaceSwitchFailed) {
            if (workspaceSwitchFailed) {
                initialConversationRendered = true
            }
        }
        val workspace = workspaceStore.conversation(
            accountId = selectedThreadAccountId,
            sessionKey = composerDraftKey,
        )
        val workspaceNotice by workspaceStore.notice.collectAsState()
        val updateWorkspace: ((DesktopConversationWorkspace) -> DesktopConversationWorkspace) -> Unit =
            { transform: (DesktopConversationWorkspace) -> DesktopConversationWorkspace ->
                workspaceUpdate(
                    accountId = selectedThreadAccountId,
                    sessionKey = selectedThreadSessionId,
                    transform = transform,
                )
            }
        val previewSavedItem: (SavedItem) -> Unit = { item: SavedItem -> previewSavedItemAction(updateWorkspace = updateWorkspace, item = item) }
        val closeSavedPreview: () -> Unit = { closeSavedPreviewAction(updateWorkspace = updateWorkspace, route = route) }
        val openEditableArtifact: (String, String) -> Unit = { a: String, b: String -> openEditableArtifactAction(closeSavedPreview = closeSavedPreview, a, b) }
        val composerAttachmentState = composerAttachmentStore.stateFor(composerDraftKey)
        val pendingAttachments = composerAttachmentState.pendingAttachments
        val attachmentBusy = composerAttachmentState.attachmentBusy
        val attachmentError = composerAttachmentState.attachmentError
        val attachmentInputOrigin = composerAttachmentState.attachmentInputOrigin
        val liveHandoffRoute = route as? AgentRoute.LiveHandoff
        // A missing attention version falls back to the needs-you count. For example, a count of 3
        // with no version gives 3L. A missing buddy-started version becomes 0L.
        val offScreenAttentionSnapshots = sessionSwitcher
            .threads
            .map { thread ->
                OffScreenAttentionSnapshot(
                    accountId = thread.session.accountId,
                    sessionId = thread.session.sessionId,
                    needsYouCount = thread.session.needsYouCount,
                    needsYouAttentionVersion = thread.session.needsYouAttentionVersion
                        ?: thread.session.needsYouCount.toLong(),
                    buddyStartedMessageVersion = thread.session.buddyStartedMessageVersion ?: 0L,
                )
            }
        LaunchedEffect(
            selectedThreadAccountId,
            sessionSwitcher.loading,
            offScreenAttentionSnapshots,
            initialWorkspaceReady,
            windowFocused,
        ) {
            offScreenAttentionEffect(
                tracker = tracker,
                selectedThreadAccountId = selectedThreadAccountId,
                initialWorkspaceReady = initialWorkspaceReady,
                snapshots = offScreenAttentionSnapshots,
                sessionSwitcher = sessionSwitcher,
                windowFocused = windowFocused,
                notificationSettings = notificationSettings,
            )
        }
        LaunchedEffect(
            selectedThreadAccountId,
            selectedThreadSessionId,
            workspaceReady,
        ) {
            shortcutRouteEffect(
                route = route,
                selectedThreadAccountId = selectedThreadAccountId,
                selectedThreadSessionId = selectedThreadSessionId,
                workspaceSwitchFailed = workspaceSwitchFailed,
            )
        }
        // Reruns when the routed handoff, the live handoff, or whether it can open changes.
        LaunchedEffect(liveHandoffRoute?.handoffId, liveHandoff.liveHandoff?.handoffId, liveHandoff.liveHandoff?.canOpen) {
            liveHandoffEffect(liveHandoffRoute, liveHandoff)
        }
        DisposableEffect(liveHandoffRoute?.handoffId) {
            liveHandoffDisposable(liveHandoffRoute, lifecycle = this)
        }
        // The shortcut registration below is keyed only on the dispatcher. The forwarding lambda
        // always calls the newest handler, so it sees the current setupHoldsWorkspace.
        val currentWindowShortcutHandler by rememberUpdatedState { action: AppShortcutAction ->
            windowShortcutHandler(action = action, setupHoldsWorkspace = setupHoldsWorkspace, threadSearchRequestId)
        }
        DisposableEffect(windowShortcutDispatcher) {
            windowShortcutDisposable({ action: AppShortcutAction -> currentWindowShortcutHandler(action) }, lifecycle = this)
        }

        // The selected thread's appearance styles the whole workspace, not just the room.
        VxbeDesktopTheme(darkTheme = darkTheme, threadAppearance = selectedThreadAppearance) {
            renderWorkspaceContentSlice(
                setupGate = setupGate,
                setupGateShown = setupGateShown,
                initialWorkspaceReady = initialWorkspaceReady,
                accountSetup = accountSetup,
                route = route,
                onRouteChange = { next: AgentRoute -> route = next },
                animationsEnabled = animationsEnabled,
                navigationOffset = navigationOffset,
                navigationAlpha = navigationAlpha,
                setupHoldsWorkspace = setupHoldsWorkspace,
                sessionSwitcher = sessionSwitcher,
                threadSearchRequestId = threadSearchRequestId.intValue,
                developerToolsVisible = developerToolsVisible,
                onDeveloperToolsVisibleChange = { visible: Boolean -> developerToolsVisible = visible },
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
                hevcSendResumption = hevcSendResumption,
                scope = scope,
                composerDraftKey = composerDraftKey,
                previewSavedItem = previewSavedItem,
                openPersonBrowserLink = openPersonBrowserLink,
                initialConversationRendered = initialConversationRendered,
                onInitialConversationRendered = { initialConversationRendered = true },
                openEditableArtifact = openEditableArtifact,
                closeSavedPreview = closeSavedPreview,
                workspaceSwitchFailed = workspaceSwitchFailed,
                notificationSettingsStore = notificationSettingsStore,
                notificationSettings = notificationSettings,
                onNotificationSettingsChange = { settings: NotificationSettingsState -> notificationSettings = settings },
                personName = personName,
                selectedThreadAppearance = selectedThreadAppearance,
                workspaceNotice = workspaceNotice,
                liveHandoff = liveHandoff,
                workingTodo = workingTodo,
                editableArtifactUploadNotice = editableArtifactUploadNotice,
                onEditableArtifactUploadNoticeChange = { notice: String? -> editableArtifactUploadNotice = notice },
                initialConversationLoadComplete = initialConversationLoadComplete,
                savedFilePreviewState = savedFilePreviewState,
                personBrowserState = personBrowserState,
                editableArtifactEditorState = editableArtifactEditorState,
                connectedAppAuthorization = connectedAppAuthorization,
                connectedAppsState = connectedAppsState,
            )
        }
    }

    /**
     * Only the error text changes. The busy flag and input origin are left as they were.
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
     * Clears any earlier error and records where the input came from, so a new attempt does not
     * show a stale failure.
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
}
