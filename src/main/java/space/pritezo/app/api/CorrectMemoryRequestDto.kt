/*
 * Serializable request carrying one required field: the corrected summary string.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CorrectMemoryRequestDto(
    val summary: String,
)
