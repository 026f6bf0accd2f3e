/*
 * Wraps adding a column to an editable artifact table as a function that takes the block id.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class AddArtifactTableColumnAction(
    private val experience: AgentExperience,
) : (String) -> Unit {
    override fun invoke(blockId: String) {
        experience.addEditableArtifactTableColumn(blockId)
    }
}
