/*
 * Declares commands on the open editable artifact: close, edit its title and block text, add or
 * remove blocks, save, act on its latest copy, and delete.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.data.DocumentBlockKind

/** Open editable-document commands. */
interface AgentDocumentEditorCommands {
    fun closeEditableArtifactEditor()
    fun editEditableArtifactTitle(text: String)
    fun editEditableArtifactBlock(blockId: String, text: String)
    fun addEditableArtifactBlock(kind: DocumentBlockKind)
    fun removeEditableArtifactBlock(blockId: String)
    fun saveEditableArtifact()
    fun adoptLatestEditableArtifact()
    fun overwriteLatestEditableArtifact()
    fun deleteEditableArtifact()
}
