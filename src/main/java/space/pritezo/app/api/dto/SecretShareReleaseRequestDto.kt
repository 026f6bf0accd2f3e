/*
 * Request body for a secret share release, made serializable through kotlinx.serialization; every
 * field is required.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SecretShareReleaseRequestDto(
    val kind: String,
    val refId: String,
    val slot: String,
    val messageId: String,
    val ordinal: Int
)
