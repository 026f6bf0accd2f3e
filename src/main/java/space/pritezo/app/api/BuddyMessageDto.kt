/*
 * Carries one buddy session chat message through kotlinx serialization, with optional turn links,
 * attachments, voice status, notices, work trace and web sources.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from input JSON and then decode to null or empty lists.
 */
@Serializable
data class BuddyMessageDto(
    val messageId: String,
    val sessionId: String,
    val turnId: String? = null,
    val joinedTurnId: String? = null,
    val role: String,
    val text: String,
    val createdAt: String,
    val source: String? = null,
    val attachmentIds: List<String> = emptyList(),
    val attachments: List<TaskAttachmentRefDto> = emptyList(),
    val voiceMessageStatus: VoiceMessageStatusDto? = null,
    val relatedActionId: String? = null,
    val secretIngressNotice: SecretAwareIngressNoticeDto? = null,
    val workTrace: List<BuddyWorkTraceStepDto> = emptyList(),
    val webSources: List<BuddyMessageWebSourceDto> = emptyList()
)
