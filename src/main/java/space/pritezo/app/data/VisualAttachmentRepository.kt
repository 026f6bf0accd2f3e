package space.pritezo.app.data

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import space.pritezo.app.api.SendSessionMessageResponseDto

private const val PREPARED_FILE_MISSING = "prepared_file_missing"
private const val MISSING_SESSION_ID = "missing_session_id"

internal fun requireAcceptedMessageOwner(
    response: SendSessionMessageResponseDto,
    sessionId: String,
) {
    // The session and the message must both belong to the requested session; either mismatch
    // throws.
    if (response.session.sessionId != sessionId || response.message.sessionId != sessionId) {
        throw AcceptedMessageOwnerMismatchException()
    }
}

internal fun BuddyMessageModel.toAcceptedMessageReference(): AcceptedMessageReference =
    AcceptedMessageReference(
        sessionId = sessionId,
        messageId = messageId,
        turnId = turnId,
    )

/**
 * Any kind other than video or image, including an unknown one, gets the file wording.
 */
internal fun VisualAttachmentUploadRecord.defaultMessageText(): String =
    when (attachmentKind) {
        "video" -> "Take a look at this video."
        "image" -> "Take a look at this image."
        else -> "Take a look at this file."
    }

/**
 * The reason depends only on isVisualAttachment, not on attachmentKind.
 */
internal fun VisualAttachmentUploadRecord.retryLimitReason(): String =
    if (isVisualAttachment) {
        "visual_upload_retry_limit"
    } else {
        "attachment_upload_retry_limit"
    }

@OptIn(ExperimentalTime::class)
internal fun currentEpochMillis(): Long =
    Clock.System.now().toEpochMilliseconds()

internal fun requireVisualUploadActive(active: Boolean) {
    if (!active) {
        throw VisualAttachmentUploadCanceledException()
    }
}

/**
 * A null receiver throws IllegalStateException whose message is failureCode, such as
 * PREPARED_FILE_MISSING.
 */
internal fun <T : Any> T?.requiredVisualUploadValue(failureCode: String): T =
    this ?: error(failureCode)
