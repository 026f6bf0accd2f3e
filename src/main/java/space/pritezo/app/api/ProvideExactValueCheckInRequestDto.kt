/*
 * Serializable request naming one check-in by id and carrying its list of exact-value answers.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ProvideExactValueCheckInRequestDto(
    val checkInId: String,
    val exactValues: List<ProvideExactValueCheckInAnswerDto>,
)
