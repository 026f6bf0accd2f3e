/*
 * Serializable response that pairs the confirmed connection flow with the connected account it
 * produced.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmConnectedAccountConnectionResponseDto(
    val flow: ConnectedAccountConnectionFlowDto,
    val connectedAccount: ConnectedAccountDto,
)
