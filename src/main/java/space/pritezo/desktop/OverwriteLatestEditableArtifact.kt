/*
 * Exposes overwriteLatestEditableArtifact on the held experience as a no-argument function value
 * for callers.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

internal class OverwriteLatestEditableArtifact(private val experience: AgentExperience) : () -> Unit {
    override fun invoke() = experience.overwriteLatestEditableArtifact()
}
