/*
 * Forwards a block id to removeEditableArtifactBlock on the held experience, as a one-string
 * callback.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class RemoveEditableArtifactBlock(private val experience: AgentExperience) : (String) -> Unit {
    override fun invoke(blockId: String) = experience.removeEditableArtifactBlock(blockId)
}
