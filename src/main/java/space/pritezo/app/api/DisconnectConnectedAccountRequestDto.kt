/*
 * Serializable request body naming, by provider key, the connected account to disconnect.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectConnectedAccountRequestDto(
    val providerKey: String,
)
