package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Pending interaction as sent over the wire.
 * Optional fields have defaults so absent values don't break deserialization.
 */
@Serializable
data class PendingInteractionDto(
    val interactionId: String,
    val kind: String,
    val prompt: String,
    val createdAt: String,
    val options: List<PendingInteractionOptionDto> = emptyList(),
    val allowsFreeText: Boolean = false,
    val fields: List<PendingExactInputFieldDto> = emptyList(),
    val providerKey: String? = null,
    val providerLabel: String? = null,
    val status: String? = null,
    val displayName: String? = null,
    val origin: String? = null,
    val handoffId: String? = null,
    val operationSummary: String? = null,
    val refId: String? = null,
    val messageId: String? = null,
    val ordinal: Int? = null,
)
