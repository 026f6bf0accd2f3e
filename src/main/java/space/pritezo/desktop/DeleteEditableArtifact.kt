/*
 * Exposes deleteEditableArtifact on the held experience as a no-argument function value.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class DeleteEditableArtifact(private val experience: AgentExperience) : () -> Unit {
    override fun invoke() = experience.deleteEditableArtifact()
}
