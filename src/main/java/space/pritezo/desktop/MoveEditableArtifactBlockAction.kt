/*
 * Wraps moving an editable artifact block to a target index as a function that takes the block id
 * and the index.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class MoveEditableArtifactBlockAction(
    private val experience: AgentExperience,
) : (String, Int) -> Unit {
    override fun invoke(blockId: String, index: Int) {
        experience.moveEditableArtifactBlock(blockId, index)
    }
}
