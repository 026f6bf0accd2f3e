/*
 * Holds the requested credit pack key; decoding fails when creditPackKey is absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCreditCheckoutSessionRequestDto(
    val creditPackKey: String,
)
