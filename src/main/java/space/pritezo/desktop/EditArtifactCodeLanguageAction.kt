/*
 * Wraps changing a code block's language in an editable artifact as a function that takes the
 * block id and the language.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class EditArtifactCodeLanguageAction(
    private val experience: AgentExperience,
) : (String, String) -> Unit {
    override fun invoke(blockId: String, language: String) {
        experience.editEditableArtifactCodeLanguage(blockId, language)
    }
}
