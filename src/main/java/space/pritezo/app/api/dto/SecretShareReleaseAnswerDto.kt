/*
 * Serializable pair of refId and clientShareB64, both required when decoding.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SecretShareReleaseAnswerDto(
    val refId: String,
    val clientShareB64: String,
)
