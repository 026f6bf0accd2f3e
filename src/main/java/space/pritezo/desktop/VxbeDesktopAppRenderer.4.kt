package space.pritezo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.navigation.AgentTab
import space.pritezo.app.ui.navigation.ownerTab
import space.pritezo.app.ui.settings.NotificationSettingsState
import space.pritezo.app.ui.state.AgentAccountFilesExperience

private class VxbeDesktopAppRenderer {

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
        previewSavedItem: (String) -> Unit,
        openPersonBrowserLink: (String) -> Unit,
        initialConversationRendered: MutableState<Boolean>,
        openEditableArtifact: (String, String) -> Unit,
        closeSavedPreview: () -> Unit,
        workspaceSwitchFailed: Boolean,
        notificationSettingsStore: DesktopNotificationSettingsStore,
        notificationSettings: MutableState<NotificationSettingsState>,
        personName: State<String>,
        selectedThreadAppearance: MutableState<ThreadAppearance>,
        workspaceNotice: State<String?>,
        liveHandoff: State<LiveHandoffViewState?>,
        workingTodo: State<ModelWorkingTodoSnapshotModel?>,
        editableArtifactUploadNotice: MutableState<String?>,
        initialConversationLoadComplete: State<Boolean>,
        savedFilePreviewState: State<DesktopSavedFilePreviewState?>,
        personBrowserState: State<DesktopPersonBrowserState>,
        editableArtifactEditorState: State<ScreenState<*>>,
        startAddingAccount: () -> Unit,
        prepareAttachment: (DesktopAttachmentTransfer, DesktopAttachmentInputOrigin, String, String) -> Unit,
    ) {
        // Focus pane mode switches to compact navigation. The space left for the workspace is
        // clamped at zero, so a window narrower than the navigation never yields a negative width.
        val compactNavigation = desktopPaneMode(maxWidth) == DesktopPaneMode.Focus
        val workspaceWidth = (maxWidth - desktopNavigationWidth(compactNavigation)).coerceAtLeast(0.dp)
        // The navigation keeps its own width, and the room takes whatever remains through
        // weight(1f).
        Row(Modifier.fillMaxSize()) {
            Box(
                Modifier.offset(x = navigationOffset.value.dp)
                    .alpha(navigationAlpha.value),
            ) {
                DesktopNavigation(
                    compactNavigation,
                    route.value.ownerTab,
                    sessionSwitcher.value,
                    threadSearchRequestId.intValue,
                    darkTheme,
                    { route.value = route.value.copyTo(it) },
                    startAddingAccount,
                    { route.value = route.value.withSearch(it) },
                    { onDarkThemeChange(!darkTheme) },
                    onSignOut,
                    developerDiagnostics?.let { diagnostics ->
                        {
                            // This action exists only when diagnostics are present. Otherwise the
                            // navigation receives null here. The open event is recorded before the
                            // tools are shown.
                            diagnostics.recordUiEvent("developer_tools_opened")
                            developerToolsVisible.value = true
                        }
                    },
                )
            }
            // The room slides and fades on its own offset and alpha, separate from the
            // navigation's.
            Box(
                Modifier.weight(1f)
                    .fillMaxHeight()
                    .offset(y = roomOffset.value.dp)
                    .alpha(roomAlpha.value),
            ) {
                when (route.value.ownerTab) {
                    AgentTab.Home -> {
                        // The Home content is composed only once the workspace is ready. Until
                        // then, a failed switch shows a retry and anything else shows a loading
                        // message.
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
                                // The chooser opens only when the selected thread has both an
                                // account id and a session id. Otherwise the click does nothing.
                                if (selectedThreadAccountId != null && selectedThreadSessionId != null) {
                                    val accountId = selectedThreadAccountId
                                    val sessionId = selectedThreadSessionId
                                    try {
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
                                        // If choosing a file throws, the busy flag for this
                                        // session is cleared, so the composer is not left stuck
                                        // busy.
                                        composerAttachmentStore.update(sessionId) { it.copy(busy = false) }
                                    }
                                }
                            },
                            { transferable, origin ->
                                if (selectedThreadAccountId != null && selectedThreadSessionId != null &&
                                    !attachmentBusy
                                ) {
                                    prepareAttachment(
                                        DesktopAttachmentTransfer.Data(transferable),
                                        origin,
                                        selectedThreadAccountId,
                                        selectedThreadSessionId,
                                    )
                                }
                            },
                            {
                                // Capture the last pending record before the store drops it,
                                // because the async discard needs it afterwards. With no pending
                                // attachments, dropLast(1) changes nothing and no discard is
                                // launched.
                                val attachmentToDiscard = pendingAttachments.lastOrNull()
                                composerAttachmentStore.update(composerDraftKey) {
                                    it.copy(attachments = it.attachments.dropLast(1))
                                }
                                if (attachmentToDiscard != null) {
                                    scope.launch { discardAttachment(attachmentToDiscard) }
                                }
                            },
                            { attachmentId ->
                                val sessionId = selectedThreadSessionId
                                // Remove by attachment id. If there is no selected session or the
                                // id is not among the pending records, nothing changes. List minus
                                // removes only the first equal element.
                                val record = pendingAttachments.firstOrNull { it.attachmentId == attachmentId }
                                if (sessionId != null && record != null) {
                                    composerAttachmentStore.update(sessionId) {
                                        it.copy(attachments = it.attachments - record)
                                    }
                                }
                            },
                            previewSavedItem,
                            openPersonBrowserLink,
                            liveHandoff.value,
                            { handoffId -> route.value = AgentRoute.LiveHandoff(handoffId) },
                            { initialConversationRendered.value = true },
                            if (compactNavigation) workingTodo.value else null,
                            openEditableArtifact,
                            { _ ->
                                closeSavedPreview()
                                // Closing the saved preview also clears any upload notice for the
                                // editable artifact.
                                editableArtifactUploadNotice.value = null
                            },
                            editableArtifactUploadNotice.value,
                            desktopFirstConversationIntroductionVisible(
                                initialConversationLoadComplete.value,
                                sessionSwitcher.value,
                            ),
                        ) else if (workspaceSwitchFailed) Column(
                            Modifier.align(Alignment.Center),
                        ) {
                            Text("Your saved place on this device couldn't be updated.")
                            VxbeButton({
                                // The retry uses the selected thread's account id, which may be
                                // null.
                                scope.launch { retryWorkspaceLoad(selectedThreadAccountId) }
                            }) { Text("Retry") }
                        } else Text(
                            "Opening your saved place…",
                            Modifier.align(Alignment.Center),
                        )
                    }

                    // The Files tab expects the experience to be an AgentAccountFilesExperience.
                    // Any other type makes this cast throw ClassCastException.
                    AgentTab.Files -> DesktopAccountFilesRoute(
                        experience as AgentAccountFilesExperience,
                        previewSavedItem,
                        openEditableArtifact,
                        savedFileStatus,
                    )

                    // The notification state is replaced with whatever the store returns from
                    // update, not with the value that was requested.
                    AgentTab.Settings -> DesktopSettingsRoute(
                        experience,
                        route.value,
                        darkTheme,
                        notificationSettings.value,
                        { notificationSettings.value = notificationSettingsStore.update(it) },
                        updates,
                        { draft -> updateWorkspace { it.copy(draft = draft) } },
                        { chooseDesktopAccountDataExportDestination(desktopWindow) },
                        onSignOut,
                        { route.value = it },
                    )
                }
            }
        }
        // Read the preview state once, so the occupant choice and both artifact hosts see the same
        // value in this composition.
        val previewState = savedFilePreviewState.value
        val wingOccupant = desktopWingOccupant(
            route.value is AgentRoute.LiveHandoff,
            personBrowserState.value !is DesktopPersonBrowserState.Idle,
            previewState != null,
            editableArtifactEditorState.value !is ScreenState.Idle,
            workingTodo.value != null && route.value.ownerTab == AgentTab.Home,
            compactNavigation,
        )
        // The wing uses the same offset and alpha as the room, so both move and fade together.
        DesktopWing(
            wingOccupant,
            workspaceWidth,
            compactNavigation,
            animationsEnabled,
            Modifier.offset(y = roomOffset.value.dp)
                .alpha(roomAlpha.value),
        ) { activeOccupant ->
            when (activeOccupant) {
                DesktopWingOccupant.Handoff -> DesktopWakeOverlay(
                    handoff = liveHandoff.value,
                    onReady = ::onWakeArrivalReady,
                )

                DesktopWingOccupant.PersonBrowser -> DesktopPersonWingSurface(
                    browser = (personBrowserState.value as? DesktopPersonBrowserState.Open)
                        ?.browser,
                    onOpenArtifactKey = openPersonBrowserLink,
                    onClose = ::closePersonArtifactDrawer,
                )

                // Saved previews and editable artifacts share one host. The occupant passed in
                // tells it which one to show.
                DesktopWingOccupant.SavedFilePreview ->
                    DesktopEditableArtifactHost(
                        loadScope = desktopArtifactLoadScope(
                            savedPreviewEditor = previewState,
                            editor = editableArtifactEditorState.value,
                        ),
                        savedPreviewState = previewState,
                        editorState = editableArtifactEditorState.value,
                        workingTodo = workingTodo.value,
                        occupant = activeOccupant,
                        onOpenArtifactKey = openPersonBrowserLink,
                        onClose = closeSavedPreview,
                    )

                DesktopWingOccupant.EditableArtifact ->
                    DesktopEditableArtifactHost(
                        loadScope = desktopArtifactLoadScope(
                            savedPreviewEditor = previewState,
                            editor = editableArtifactEditorState.value,
                        ),
                        savedPreviewState = previewState,
                        editorState = editableArtifactEditorState.value,
                        workingTodo = workingTodo.value,
                        occupant = activeOccupant,
                        onOpenArtifactKey = openPersonBrowserLink,
                        onClose = closeSavedPreview,
                    )

                DesktopWingOccupant.WorkingTodo -> {
                    // The wing can still be asked to draw WorkingTodo after the snapshot becomes
                    // null. In that case this occupant draws nothing rather than failing.
                    val snapshot = workingTodo.value ?: return@DesktopWing
                    WorkingTodoProgressWing(snapshot = snapshot)
                }
            }
        }
        // The tools overlay needs both the visible flag and diagnostics. Closing it records the
        // event before hiding it.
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
        // This overlay is composed last, so it sits above the navigation, the room, the wing and
        // the tools. It stays shown until the initial workspace is ready.
        DesktopWorkspaceArrivalOverlay(
            !initialWorkspaceReady,
            darkTheme,
            Modifier.fillMaxSize(),
        )
    }
}
