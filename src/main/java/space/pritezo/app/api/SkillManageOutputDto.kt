package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Output DTO for managing a skill.
 */
@Serializable
data class SkillManageOutputDto(
    val status: String,
    val skill: RuntimeSkillIndexItemDto? = null,
    val userVisibleSummary: String? = null,
)
