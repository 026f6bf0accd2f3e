/*
 * Defines the serializable request body a client sends when answering a check-in.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable
import space.pritezo.app.api.dto.ClientStagedHiddenValueDto
import space.pritezo.app.api.dto.SecretShareReleaseAnswerDto

/**
 * Every property defaults to null, so kotlinx.serialization can decode a payload that omits any
 * field instead of rejecting it.
 */
@Serializable
data class RespondToCheckInRequestDto(
    val checkInId: String? = null,
    val message: String? = null,
    val selectedOptionId: String? = null,
    val clientContext: TaskClientContextDto? = null,
    val secretShareRelease: SecretShareReleaseAnswerDto? = null,
    val hiddenValues: List<ClientStagedHiddenValueDto>? = null,
)
