/*
 * Serializable record of a staged value's ordinal, kind, ciphertext and IV.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientStagedHiddenValueDto(
    val ordinal: Int,
    val kind: String,
    val clientCiphertextB64: String,
    val clientIvB64: String
)
