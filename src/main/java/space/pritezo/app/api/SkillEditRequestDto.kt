/*
 * Serializable edit request whose three fields lack defaults, so decoding fails if any is absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillEditRequestDto(
    val expectedVersion: Int,
    val content: String,
    val rationale: String,
)
