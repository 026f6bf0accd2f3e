/*
 * Adapts addEditableArtifactBlock into a function value that takes a DocumentBlockKind, so it can
 * be passed as a plain callback.
 */
package space.pritezo.desktop

import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.ui.state.AgentExperience

internal class AddEditableArtifactBlock(private val experience: AgentExperience) : (DocumentBlockKind) -> Unit {
    override fun invoke(kind: DocumentBlockKind) = experience.addEditableArtifactBlock(kind)
}
