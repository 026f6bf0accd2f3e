/*
 * Immutable record of one message in a session. turnId, workTrace, webSources and
 * voiceMessageUnavailable have defaults, so callers may omit them, while source, relatedActionId
 * and secretIngressNotice must always be passed, even as null.
 */
package space.pritezo.app.data

import space.pritezo.app.api.TaskAttachmentRefDto

data class BuddyMessageModel(
    val messageId: String,
    val sessionId: String,
    val turnId: String? = null,
    val role: String,
    val text: String,
    val createdAt: String,
    val source: String?,
    val attachmentIds: List<String>,
    val attachments: List<TaskAttachmentRefDto>,
    val voiceMessageUnavailable: Boolean = false,
    val relatedActionId: String?,
    val secretIngressNotice: SecretAwareIngressNoticeModel?,
    val workTrace: List<BuddyWorkTraceStepModel> = emptyList(),
    val webSources: List<BuddyMessageWebSourceModel> = emptyList(),
)
