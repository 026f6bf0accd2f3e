/*
 * Serializable request body whose only field is the integer expectedVersion.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillVersionCommandRequestDto(
    val expectedVersion: Int,
)
