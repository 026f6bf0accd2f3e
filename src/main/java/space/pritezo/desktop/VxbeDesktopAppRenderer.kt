package space.pritezo.desktop

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.pritezo.app.data.BuddyAccessContent
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.settings.NotificationSettingsState
import space.pritezo.app.ui.state.AccountSetupStatus

internal class VxbeDesktopAppRenderer(
    private val runtime: DesktopAppRuntime,
    internal val presentation: DesktopAppPresentation,
) {
    /**
     * Each of these is a getter, not a stored copy, so every read goes back to runtime or
     * presentation and sees whatever those currently hold.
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
    private val developerDiagnostics get() = presentation.developerDiagnostics
    private val webSetupUrl get() = presentation.webSetupUrl

    /**
     * The key and the tracked flag identify this lambda's group to the composer, so the key must
     * stay the same for state to survive recomposition. The cast is unchecked and relies on the
     * instance accepting a composer and a changed-flags int.
     */
    @Suppress("UNCHECKED_CAST")
    val content: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2140427942, true) { composer: Composer, changed: Int ->
            renderContent(composer, changed)
        } as Function2<Composer, Int, Unit>

    // Readers and writers for the state holders kept by the composed content.
    companion object {
        // These helpers take the holder rather than a value, so each call reads or writes the
        // holder's current value. A read during composition subscribes the caller to later
        // changes.
        internal fun route(routeState: MutableState<AgentRoute>): AgentRoute =
            routeState.value

        internal fun setRoute(routeState: MutableState<AgentRoute>, route: AgentRoute) {
            routeState.value = route
        }

        // The request id is kept in an int state holder, so reading it avoids boxing.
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

        // Turns the error into a failure presentation, stores it in that conversation's composer
        // state, then records a diagnostic.
        internal fun reportAttachmentFailure(
            composerAttachmentStore: DesktopComposerAttachmentStore,
            renderer: VxbeDesktopAppRenderer,
            error: Exception,
            sessionId: String,
        ) {
            val failure = desktopAttachmentPreparationFailurePresentation(error)
            composerAttachmentStore.update(sessionId) { state ->
                reportAttachmentFailureState(failure, state)
            }
            // When developer diagnostics are absent, the state update above still happens and only
            // this record is skipped. The event name is the diagnostic code with an "attachment_"
            // prefix, so code "c" becomes "attachment_c".
            renderer.developerDiagnostics?.record(
                "attachment_" + failure.diagnosticCode,
                "preparation_failed",
                DesktopDiagnosticSeverity.Warning,
                failure.diagnosticCode,
            )
        }

        // Starts an attachment preparation for one conversation and finishes it on the given
        // scope. The call returns before preparation completes.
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
                // A second request while one is busy is dropped without any state change or
                // diagnostic, so the caller gets no signal that it was ignored.
                return
            }
            // The same request instance goes to both the resumption tracker and the completion
            // step, so both refer to one preparation.
            val request = DesktopAttachmentPreparationRequest(source, origin, accountId, sessionId)
            // The resumption tracker is told about the preparation before the busy state is set
            // and before any work is launched.
            hevcSendResumption.onPreparationStarted(request)
            composerAttachmentStore.update(sessionId) { state ->
                prepareAttachmentState(origin, state)
            }
            // Completion runs asynchronously on the caller's scope. It only runs while that scope
            // is active.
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

        internal fun sessionSwitcher(sessionSwitcherState: State<SessionSwitcherState>): SessionSwitcherState =
            sessionSwitcherState.value

        // Read-only holders have no setter here. Their values are produced by whoever owns the
        // holder.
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

        internal fun windowFocused(windowFocusedState: MutableState<Boolean>): Boolean =
            windowFocusedState.value

        internal fun setWindowFocused(windowFocusedState: MutableState<Boolean>, focused: Boolean) {
            windowFocusedState.value = focused
        }

        private fun initialConversationRendered(initialConversationRenderedState: MutableState<Boolean>): Boolean =
            initialConversationRenderedState.value

        internal fun setInitialConversationRendered(
            initialConversationRenderedState: MutableState<Boolean>,
            rendered: Boolean,
        ) {
            initialConversationRenderedState.value = rendered
        }

        // Alpha and offset values for the navigation and room panes are read as plain floats at
        // the moment of each call.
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
