package space.pritezo.desktop

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.navigation.AgentRoute

/**
 * Chooses and wires the panel for a wing occupant. Callbacks are wrapped in remember so child
 * panels get stable references across recompositions.
 */
internal class VxbeDesktopAppRenderer(
    private val runtime: DesktopAppRuntime,
) {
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
        when (occupant) {
            DesktopWingOccupant.Browser -> DesktopLiveHandoffSurface(
                state = liveHandoffDelegate.value,
                runtime = liveHandoffRuntime,
                desktopWindow = desktopWindow,
                onOpen = remember(this) {
                    {
                        // Restart the handoff: close the current session, then open it again.
                        liveHandoffRuntime.closeHandoff()
                        // Both callbacks are remembered against this renderer, so the surface gets
                        // the same lambda on each recomposition.
                        experience.closeLiveHandoff()
                        experience.openLiveHandoff()
                    }
                },
                onClose = remember(this) {
                    {
                        // Closing stops the runtime handoff before the experience, like onOpen
                        // does, and then also returns the route to Home.
                        liveHandoffRuntime.closeHandoff()
                        experience.closeLiveHandoff()
                        routeDelegate.value = AgentRoute.Home
                    }
                },
            )
            // The panel state is read from the delegate here, inside the composable, so this
            // branch recomposes when the person browser state changes.
            DesktopWingOccupant.PersonBrowser -> DesktopPersonBrowserPanel(
                state = personBrowserStateDelegate.value,
                runtime = personBrowserRuntime,
                onOpenLink = openPersonBrowserLink,
                openRef = remember(personBrowserRuntime) { personBrowserRuntime::open },
                modifier = Modifier.fillMaxHeight(),
            )
            // A null preview leaves the SavedFile wing empty. onPreview and onOpen are keyed on
            // the state so they capture the current item, while onSave reads no state and is keyed
            // only on the renderer.
            DesktopWingOccupant.SavedFile -> preview?.let { state ->
                DesktopSavedFilePreviewPanel(
                    state = state,
                    onClose = closeSavedPreview,
                    onPreview = remember(this, state) {
                        { savedFilePreview.preview(state.item) }
                    },
                    onSave = remember(this) {
                        { savedFilePreview.saveToDevice(desktopWindow) }
                    },
                    onOpen = remember(this, state) {
                        { onOpenSavedItem(state.item) }
                    },
                    modifier = Modifier.fillMaxHeight(),
                )
            }
            // Each method reference is remembered per experience, so the actions hold the same
            // function objects until experience changes.
            DesktopWingOccupant.Document -> DesktopEditableArtifactPanel(
                state = editableArtifactEditorStateDelegate.value,
                actions = DesktopEditableArtifactPanelActions(
                    onBack = remember(experience) { experience::closeEditableArtifactEditor },
                    onDismissRefusal = remember(experience) { experience::dismissEditArtifactStartRefusal },
                    onSetEditorMode = remember(experience) { experience::setEditableArtifactEditorMode },
                    onRequestDismiss = remember(experience) { experience::requestDismissCurrentEditableArtifactFile },
                    onCancelEdit = remember(experience) { experience::cancelEditableArtifactEditor },
                    onSave = remember(experience) { experience::saveEditableArtifactEditor },
                    onSelectCodeTab = remember(experience) { experience::selectEditableArtifactCodeEditor },
                    onSelectCodeWorkspaceMode = remember(experience) { experience::selectEditableArtifactCodeWorkspaceMode },
                    onSelectEditorTab = remember(experience) { experience::selectEditableArtifactEditorTab },
                    onSelectResource = remember(experience) { experience::selectEditableArtifactResource },
                    onExpandFolder = remember(experience) { experience::expandEditableArtifactCodeFolder },
                    onCollapseFolder = remember(experience) { experience::collapseEditableArtifactCodeFolder },
                    onTouchCodeFile = remember(experience) { experience::touchEditableArtifactCodeFile },
                    onUpdateContent = remember(experience) { experience::updateEditableArtifactDraftContent },
                    onUndo = remember(experience) { experience::undoEditableArtifactDraft },
                    onRedo = remember(experience) { experience::redoEditableArtifactDraft },
                ),
                modifier = Modifier.fillMaxHeight(),
            )
            // With no snapshot yet, the WorkingNotes wing draws nothing.
            DesktopWingOccupant.WorkingNotes -> workingTodoDelegate.value?.let { snapshot ->
                DesktopWorkingTodoPane(
                    snapshot = snapshot,
                    modifier = Modifier.fillMaxHeight(),
                )
            }
        }
    }
}
