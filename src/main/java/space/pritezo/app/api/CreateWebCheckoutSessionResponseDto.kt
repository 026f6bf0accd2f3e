/*
 * Serializable checkout session response; expiresAt may be omitted from the payload and then
 * defaults to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateWebCheckoutSessionResponseDto(
    val checkoutUrl: String,
    val expiresAt: String? = null,
)
