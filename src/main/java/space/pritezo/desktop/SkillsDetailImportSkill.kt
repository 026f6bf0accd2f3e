/*
 * Invoking it calls importSkill with the import callback and the skill source state object, not a
 * copied string.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState

internal class SkillsDetailImportSkill(
    private val onImport: (String, String?) -> Unit,
    private val skillSourceState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = importSkill(onImport, skillSourceState)
}
