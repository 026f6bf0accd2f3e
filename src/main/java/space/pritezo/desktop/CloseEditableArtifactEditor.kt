/*
 * Forwards each no-argument call to closeEditableArtifactEditor on the held experience, for use as
 * a callback.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class CloseEditableArtifactEditor(private val experience: AgentExperience) : () -> Unit {
    override fun invoke() = experience.closeEditableArtifactEditor()
}
