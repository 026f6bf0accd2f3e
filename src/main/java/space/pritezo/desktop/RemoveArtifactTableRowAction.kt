/*
 * Wraps removing a row by index from an editable artifact table as a function that takes the block
 * id and the row index.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class RemoveArtifactTableRowAction(
    private val experience: AgentExperience,
) : (String, Int) -> Unit {
    override fun invoke(blockId: String, rowIndex: Int) {
        experience.removeEditableArtifactTableRow(blockId, rowIndex)
    }
}
