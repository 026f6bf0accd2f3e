/*
 * Wraps removing a column by index from an editable artifact table as a function that takes the
 * block id and the column index.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class RemoveArtifactTableColumnAction(
    private val experience: AgentExperience,
) : (String, Int) -> Unit {
    override fun invoke(blockId: String, columnIndex: Int) {
        experience.removeEditableArtifactTableColumn(blockId, columnIndex)
    }
}
