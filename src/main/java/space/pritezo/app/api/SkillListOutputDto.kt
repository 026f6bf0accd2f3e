package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Output DTO for listing available skills.
 */
@Serializable
data class SkillListOutputDto(
    val skillIndexVersion: Int,
    val skills: List<RuntimeSkillIndexItemDto> = emptyList(),
)
