/*
 * Forwards each no-argument call to adoptLatestEditableArtifact on the held experience, for use as
 * a plain callback.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class AdoptLatestEditableArtifact(private val experience: AgentExperience) : () -> Unit {
    override fun invoke() = experience.adoptLatestEditableArtifact()
}
