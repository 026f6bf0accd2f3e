/*
 * Serializable request holding a phone number as a plain string, with no format check here.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class IssueTextPairingCodeRequestDto(
    val phoneNumber: String,
)
