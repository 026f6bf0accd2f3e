/*
 * Holds the decoded connected accounts; an absent "connectedAccounts" field decodes as an empty
 * list.
 */
package space.pritezo.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListConnectedAccountsResponseDto(
    @SerialName("connectedAccounts") val connectedAccounts: List<ConnectedAccountDto> = emptyList(),
)
