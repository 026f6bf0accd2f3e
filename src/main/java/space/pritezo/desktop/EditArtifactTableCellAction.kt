/*
 * Wraps editing one cell of an editable artifact table as a function that takes the block id, row,
 * column and new value.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class EditArtifactTableCellAction(
    private val experience: AgentExperience,
) : (String, Int, Int, String) -> Unit {
    override fun invoke(
        blockId: String,
        row: Int,
        column: Int,
        value: String,
    ) {
        experience.editEditableArtifactTableCell(blockId, row, column, value)
    }
}
