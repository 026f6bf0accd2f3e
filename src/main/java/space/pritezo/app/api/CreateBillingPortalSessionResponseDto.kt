/*
 * Holds the billing portal URL; kotlinx.serialization writes it as one portalUrl field.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateBillingPortalSessionResponseDto(
    val portalUrl: String,
)
