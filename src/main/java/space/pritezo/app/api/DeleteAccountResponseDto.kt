/*
 * Carries one status string, encoded and decoded through kotlinx.serialization.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResponseDto(
    val status: String,
)
