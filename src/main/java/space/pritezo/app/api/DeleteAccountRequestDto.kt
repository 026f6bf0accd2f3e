/*
 * Holds one confirmEmail string as a kotlinx.serialization request payload.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequestDto(
    val confirmEmail: String,
)
