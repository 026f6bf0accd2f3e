/*
 * Serializable request body that names the plan key and offer key to check out.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateWebCheckoutSessionRequestDto(
    val planKey: String,
    val offerKey: String,
)
