/*
 * Exposes the session's saved artifacts as a plain list of summaries; the open editor is instead
 * wrapped in ScreenState, so it can carry a screen status.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.data.ScreenState

/** Session editable-artifact state. */
interface AgentDocumentState {
    val sessionEditableArtifacts: StateFlow<List<EditableArtifactSummaryModel>>
    val editableArtifactEditor: StateFlow<ScreenState<EditableArtifactEditorState>>
}
