package space.pritezo.desktop

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.navigation.AgentRoute

internal class VxbeDesktopAppRenderer internal constructor(
    internal val presentation: DesktopAppPresentation,
) {
    private fun closeLiveHandoffIfOpen(route: MutableState<AgentRoute>) {
        if (currentRoute(route) is AgentRoute.LiveHandoff) {
            liveHandoffRuntime.closeHandoff()
            experience.closeLiveHandoff()
        }
    }

    internal fun navigateTo(
        route: MutableState<AgentRoute>,
        target: AgentRoute,
    ) {
        // Re-navigating to the route already shown keeps a live handoff open. The route is still
        // written either way.
        if (target != currentRoute(route)) {
            closeLiveHandoffIfOpen(route)
        }
        setRoute(route, target)
    }

    internal fun createThread(
        route: MutableState<AgentRoute>,
        setupHoldsWorkspace: Boolean,
    ) {
        // While setup holds the workspace, no session is created and an open handoff stays open.
        // The user is only sent Home.
        if (setupHoldsWorkspace) {
            setRoute(route, AgentRoute.Home)
            return
        }
        developerDiagnostics?.recordUiEvent("thread_create_requested")
        closeLiveHandoffIfOpen(route)
        experience.createSession()
        setRoute(route, AgentRoute.Home)
    }

    internal fun goBack(route: MutableState<AgentRoute>) {
        // With no back route for the current one, nothing happens.
        desktopBackRoute(currentRoute(route))?.let { previous -> navigateTo(route, previous) }
    }

    internal fun findThread(
        route: MutableState<AgentRoute>,
        threadSearchRequestId: MutableIntState,
    ) {
        closeLiveHandoffIfOpen(route)
        // closeLiveHandoffIfOpen leaves the route untouched, so a route still on LiveHandoff is
        // moved to Home here rather than left on a closed handoff.
        if (currentRoute(route) is AgentRoute.LiveHandoff) {
            setRoute(route, AgentRoute.Home)
        }
        // Incrementing makes every request a new value, so asking to search twice in a row still
        // counts as a fresh request.
        setThreadSearchId(threadSearchRequestId, threadSearchId(threadSearchRequestId) + 1)
    }

    // Keeps a focus listener on the desktop window for as long as the effect is active.
    private fun trackWindowFocus(
        hevcSendResumption: DesktopHevcSendResumption,
        windowFocused: MutableState<Boolean>,
        currentSetupGateShown: State<Boolean>,
        composerAttachmentStore: DesktopComposerAttachmentStore,
        scope: CoroutineScope,
        effectScope: DisposableEffectScope,
    ): DisposableEffectResult {
        val focusListener =
            object : WindowFocusListener {
                override fun windowGainedFocus(event: WindowEvent?) {
                    windowFocused.value = true
                    // resumeSending runs in a coroutine so the focus callback returns without
                    // waiting on it.
                    scope.launch {
                        hevcSendResumption.resumeSending()
                    }
                    // Rehydration happens only while the setup gate is shown. Otherwise gaining
                    // focus only updates the flag and resumes sending.
                    if (currentSetupGateShown.value) {
                        composerAttachmentStore.rehydrate()
                    }
                }

                override fun windowLostFocus(event: WindowEvent?) {
                    windowFocused.value = false
                }
            }
        desktopWindow.addWindowFocusListener(focusListener)
        // The same listener instance is removed, so repeated effects never stack listeners on the
        // window.
        return effectScope.onDispose {
            desktopWindow.removeWindowFocusListener(focusListener)
        }
    }

    private fun closeSavedFilePreviewOnDispose(effectScope: DisposableEffectScope): DisposableEffectResult {
        // The preview is read once here, so dispose closes this instance even if savedFilePreview
        // is read differently later.
        val preview = savedFilePreview
        return effectScope.onDispose {
            preview.close()
        }
    }

    private fun openInPersonBrowser(
        selectedThreadAccountId: String?,
        url: String,
    ) {
        // Without an account id the URL is not opened.
        selectedThreadAccountId?.let { accountId -> personBrowserRuntime.open(url, accountId) }
    }

    private fun updateThreadAppearance(
        selectedThreadAccountId: String?,
        selectedThreadSessionId: String?,
        selectedThreadAppearance: MutableState<ThreadAppearance>,
        appearance: ThreadAppearance,
    ) {
        // Both ids are required. The preference is persisted before the in-memory state changes,
        // and with either id null neither happens.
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
        if (!actionId.isNullOrBlank() && !fileId.isNullOrBlank()) {
            updateWorkspace { workspace -> previewReferenceUpdate(actionId, fileId, item, workspace) }
        }
        // The preview opens even when the item lacks an id and no reference is stored.
        savedFilePreview.preview(item)
    }

    // The Files route keeps its preview reference when the preview closes.
    private fun closeSavedFilePreview(
        updateWorkspace: ((DesktopConversationWorkspace) -> DesktopConversationWorkspace) -> Unit,
        route: MutableState<AgentRoute>,
    ) {
        if (currentRoute(route) != AgentRoute.Files) {
            updateWorkspace { workspace -> clearPreviewUpdate(workspace) }
        }
        savedFilePreview.close()
    }
}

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

internal fun currentWindowShortcutHandlerOf(
    currentWindowShortcutHandler: State<(KeyEvent) -> Boolean>,
): (KeyEvent) -> Boolean = currentWindowShortcutHandler.value

// Entering uses staggered timings, leaving a short tween; with animations off everything snaps.
@Composable
private fun firstRevealAnimationSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Entering ends at 110 + 360 = 470 ms; leaving takes 120 ms with no delay.
        if (segment.targetState) tween(durationMillis = 360, delayMillis = 110) else tween(durationMillis = 120)
    } else {
        snap()
    }

@Composable
private fun secondRevealAnimationSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Entering ends at 90 + 440 = 530 ms. The later start comes from the longer tween, not the
        // delay.
        if (segment.targetState) tween(durationMillis = 440, delayMillis = 90) else tween(durationMillis = 120)
    } else {
        snap()
    }

@Composable
private fun thirdRevealAnimationSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Entering ends at 180 + 480 = 660 ms, the longest delay of the four.
        if (segment.targetState) tween(durationMillis = 480, delayMillis = 180) else tween(durationMillis = 120)
    } else {
        snap()
    }

@Composable
private fun fourthRevealAnimationSpec(
    animationsEnabled: Boolean,
    segment: Transition.Segment<Boolean>,
): FiniteAnimationSpec<Float> =
    if (animationsEnabled) {
        // Entering ends at 150 + 520 = 670 ms, so this segment finishes last.
        if (segment.targetState) tween(durationMillis = 520, delayMillis = 150) else tween(durationMillis = 120)
    } else {
        snap()
    }

private fun previewReferenceUpdate(
    actionId: String,
    fileId: String,
    item: SavedItem,
    workspace: DesktopConversationWorkspace,
) = workspace.copy(
    previewReference =
        DesktopPreviewReference(
            actionId = actionId,
            fileId = fileId,
            fileName = item.name,
        ),
)

private fun clearPreviewUpdate(
    workspace: DesktopConversationWorkspace,
) = workspace.copy(previewReference = null)
