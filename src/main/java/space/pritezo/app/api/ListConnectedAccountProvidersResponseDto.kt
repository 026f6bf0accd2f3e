/*
 * Carries a page of connected account providers; absent fields decode as empty or null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListConnectedAccountProvidersResponseDto(
    val providers: List<ConnectedAccountProviderDto> = emptyList(),
    val nextCursor: String? = null,
    val totalPages: Int? = null,
)
