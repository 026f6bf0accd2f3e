/*
 * Carries expectedVersion, targetVersion and a free-text rationale as one kotlinx-serializable
 * request body.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillUndoRequestDto(
    val expectedVersion: Int,
    val targetVersion: Int,
    val rationale: String,
)
