/*
 * Groups listed skills, an optional selected skill, a command summary and a mutation; every field
 * defaults to null or an empty list.
 */
package space.pritezo.app.data

import space.pritezo.app.api.RuntimeSkillDto
import space.pritezo.app.api.RuntimeSkillIndexItemDto

data class AccountSkillsContent(
    val skillIndexVersion: Int? = null,
    val skills: List<RuntimeSkillIndexItemDto> = emptyList(),
    val selectedSkill: RuntimeSkillDto? = null,
    val lastCommandSummary: String? = null,
    val mutation: AccountSkillMutation? = null,
)
