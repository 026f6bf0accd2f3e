/*
 * Holds an editor session's working title and blocks beside the loaded artifact; dirty compares
 * only title and blocks, ignoring revision and save state.
 */
package space.pritezo.app.data

data class EditableArtifactEditorState(
    val sessionId: String,
    val artifactId: String,
    val artifactFormat: EditableArtifactFormat,
    val title: String,
    val blocks: List<DocumentBlockModel>,
    val baseRevision: String,
    val loaded: EditableArtifactModel,
    val save: EditableArtifactSaveState = EditableArtifactSaveState.Idle,
) {
    val dirty: Boolean get() = title != loaded.title || blocks != loaded.blocks
}
