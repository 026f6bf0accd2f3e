/*
 * Carries a serializable check-in answer; neither field has a default, so both must be present.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ProvideExactValueCheckInAnswerDto(
    val opaqueInputId: String,
    val value: String,
)
