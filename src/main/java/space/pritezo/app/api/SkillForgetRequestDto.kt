/*
 * Serializable request payload pairing an expected version number with a free-text rationale.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillForgetRequestDto(
    val expectedVersion: Int,
    val rationale: String,
)
