/*
 * Carries the serializable request body for sending a session message; only text lacks a default,
 * so every other field may be left out of the incoming JSON.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable
import space.pritezo.app.api.dto.ClientStagedHiddenValueDto

/**
 * When omitted, deliveryIntent becomes "queue" and hiddenValues stays null, while both attachment
 * lists become empty.
 */
@Serializable
data class SendSessionMessageRequestDto(
    val sessionId: String? = null,
    val text: String,
    val deliveryIntent: String = "queue",
    val steerRequestId: String? = null,
    val secretIngressNotice: SecretAwareIngressNoticeDto? = null,
    val relatedActionId: String? = null,
    val attachmentIds: List<String> = emptyList(),
    val attachments: List<TaskAttachmentRefDto> = emptyList(),
    val requestedResult: RequestedResultDto? = null,
    val clientContext: TaskClientContextDto? = null,
    val hiddenValues: List<ClientStagedHiddenValueDto>? = null
)
