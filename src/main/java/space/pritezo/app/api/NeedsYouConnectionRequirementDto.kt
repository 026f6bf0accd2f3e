/*
 * Serializable provider connection requirement; decoding fails if any of its three strings is
 * missing.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class NeedsYouConnectionRequirementDto(
    val providerKey: String,
    val providerLabel: String,
    val resolutionReference: String,
)
