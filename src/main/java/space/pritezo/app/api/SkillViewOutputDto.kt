/*
 * Serializable output that wraps a single RuntimeSkillDto under the property name skill.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillViewOutputDto(
    val skill: RuntimeSkillDto,
)
