/*
 * Serializable wrapper whose single field carries a ConnectedAccountConnectionFlowDto under the
 * key flow.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetConnectedAccountConnectionFlowResponseDto(
    val flow: ConnectedAccountConnectionFlowDto,
)
