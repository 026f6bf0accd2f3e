/*
 * Forwards a new title to editEditableArtifactTitle on the held experience, as a one-string
 * callback.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class EditEditableArtifactTitle(private val experience: AgentExperience) : (String) -> Unit {
    override fun invoke(title: String) = experience.editEditableArtifactTitle(title)
}
