/*
 * Declares structural edits to the open editable artifact's blocks. Each edit targets a block by
 * id, and table edits add or remove rows and columns or address one cell by row and column index.
 */
package space.pritezo.app.ui.state

/** Block and table structure edits on the open editable artifact. */
interface AgentDocumentBlockStructureCommands {
    /**
     * Because delta is an Int it can be negative, so one call can move a block either way.
     */
    fun moveEditableArtifactBlock(blockId: String, delta: Int)
    fun editEditableArtifactCodeLanguage(blockId: String, language: String)
    fun editEditableArtifactTableCell(blockId: String, rowIndex: Int, columnIndex: Int, text: String)
    fun addEditableArtifactTableRow(blockId: String)
    fun removeEditableArtifactTableRow(blockId: String, rowIndex: Int)
    fun addEditableArtifactTableColumn(blockId: String)
    fun removeEditableArtifactTableColumn(blockId: String, columnIndex: Int)
}
