/*
 * Serializable account setup state: a completion flag plus non-null phone and email strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
public data class AccountSetupStateDto(
    val done: Boolean,
    val phone: String,
    val email: String,
)
