/*
 * Serializable response carrying the connection flow; userAuthorization is optional and defaults
 * to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StartConnectedAccountConnectionResponseDto(
    val flow: ConnectedAccountConnectionFlowDto,
    val userAuthorization: ConnectedAccountUserAuthorizationDto? = null,
)
