/*
 * Serializable request naming a provider key; requestedScopes may be omitted and defaults to
 * empty.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StartConnectedAccountConnectionRequestDto(
    val providerKey: String,
    val requestedScopes: List<String> = emptyList(),
)
