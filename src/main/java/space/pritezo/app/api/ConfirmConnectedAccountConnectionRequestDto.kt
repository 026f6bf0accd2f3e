/*
 * Serializable request body that confirms a connection flow; connectionId may be omitted and
 * defaults to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmConnectedAccountConnectionRequestDto(
    val flowId: String,
    val providerKey: String,
    val connectionId: String? = null,
)
