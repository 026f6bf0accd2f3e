package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Request body holding only the resolution reference; kotlinx.serialization generates its
 * serializer.
 */
@Serializable
data class ResolveConnectedAccountRequirementRequestDto(
    val resolutionReference: String,
)
