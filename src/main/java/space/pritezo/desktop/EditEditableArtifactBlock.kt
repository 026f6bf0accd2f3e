/*
 * Passes a block id and its new text straight to editEditableArtifactBlock, as a two-string
 * callback.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class EditEditableArtifactBlock(private val experience: AgentExperience) : (String, String) -> Unit {
    override fun invoke(blockId: String, text: String) = experience.editEditableArtifactBlock(blockId, text)
}
