/*
 * Serializable payload carrying one integer count of remaining connections.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectAllConnectedAccountsResponseDto(
    val remainingConnectionCount: Int,
)
