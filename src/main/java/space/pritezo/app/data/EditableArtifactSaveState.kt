/*
 * Save line of an open editor: in flight, saved, conflicted or failed.
 */
package space.pritezo.app.data

sealed interface EditableArtifactSaveState {
    data object Idle : EditableArtifactSaveState
    data object Saving : EditableArtifactSaveState
    data class Saved(val updatedAt: String) : EditableArtifactSaveState
    /**
     * Server's newer copy; save() waits on adopt or overwrite.
     */
    data class Conflict(
        val current: EditableArtifactModel,
        val currentRevision: String,
    ) : EditableArtifactSaveState
    data class Failed(val message: String) : EditableArtifactSaveState
}
