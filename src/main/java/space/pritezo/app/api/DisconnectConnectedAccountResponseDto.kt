/*
 * Serializable reply to a disconnect, carrying the account's id and a status string.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectConnectedAccountResponseDto(
    val connectedAccountId: String,
    val status: String,
)
