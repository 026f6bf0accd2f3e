/*
 * Builds the backend-backed agent experience and holds small pure helpers for the state layer:
 * fallback attachment text, resolving a pending handoff's turn id, picking a greeting name,
 * mapping account setup status, and deciding whether a response can be stopped.
 * BackendAgentExperience forwards every AgentExperience call to a BackendAgentExperienceDelegate
 * built from one dependencies bundle. Unless the caller passes its own task or live handoff
 * repository, every repository in that bundle is created from the same api. The private constants
 * hold user-facing notice and action text.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.api.CommonApiErrorMapper
import space.pritezo.app.api.TaskApi
import space.pritezo.app.data.AccountDataExportRepository
import space.pritezo.app.data.AccountDeletionRepository
import space.pritezo.app.data.AccountFileRepository
import space.pritezo.app.data.BuddyAccessRepository
import space.pritezo.app.data.EditableArtifactRepository
import space.pritezo.app.data.KeptBrowserTabsRepository
import space.pritezo.app.data.LiveHandoffRepository
import space.pritezo.app.data.TaskRepository
import space.pritezo.app.data.TextChannelRepository
import space.pritezo.app.api.AccountSetupStateDto
import space.pritezo.app.api.ApiError
import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.data.VisualAttachmentUploadRecord

/**
 * Only the secondary constructor below can build an instance, so each instance wraps a delegate
 * whose start() has already been called.
 */
class BackendAgentExperience private constructor(
    delegate: AgentExperience,
) : AgentExperience by delegate {
    /**
     * start() runs before the caller gets the object.
     */
    constructor(
        scope: CoroutineScope,
        api: TaskApi,
        repository: TaskRepository = TaskRepository(api),
        liveHandoffRepository: LiveHandoffRepository = LiveHandoffRepository(api),
        onAuthenticatedAnalyticsIdentity: (String) -> Unit = {},
        restoreSelectedConversation: suspend (String) -> String? = { _ -> null },
    ) : this(
        BackendAgentExperienceDelegate(
            BackendAgentExperienceDependencies(
                scope = scope,
                api = api,
                repository = repository,
                liveHandoffRepository = liveHandoffRepository,
                buddyAccessRepository = BuddyAccessRepository(api),
                editableArtifactRepository = EditableArtifactRepository(api, CommonApiErrorMapper),
                accountDataExportRepository = AccountDataExportRepository(api),
                textChannelRepository = TextChannelRepository(api),
                accountDeletionRepository = AccountDeletionRepository(api),
                accountFileRepository = AccountFileRepository(api),
                keptBrowserTabsRepository = KeptBrowserTabsRepository(api),
                onAuthenticatedAnalyticsIdentity = onAuthenticatedAnalyticsIdentity,
                restoreSelectedConversation = restoreSelectedConversation,
            ),
        ).also { it.start() },
    )
}

private const val OFFLINE_SYSTEM_MESSAGE =
    "Your space can't be reached right now. It will refresh when the connection is back."
/**
 * These kinds are compared with attachmentKind in defaultAttachmentMessage, and any other value
 * gets the generic file text.
 */
private const val VIDEO_ATTACHMENT_KIND = "video"
private const val IMAGE_ATTACHMENT_KIND = "image"
private const val QUEUED_SEND_NOTICE =
    "Still trying to reach Buddy. This keeps retrying, or you can cancel."
private const val QUEUED_IMAGE_SEND_NOTICE =
    "Still trying to send this image to Buddy. This keeps retrying, or you can cancel."
private const val QUEUED_VIDEO_SEND_NOTICE =
    "Still trying to send this video to Buddy. This keeps retrying, or you can cancel."
private const val QUEUED_FILE_SEND_NOTICE =
    "Still trying to send this file to Buddy. This keeps retrying, or you can cancel."
private const val QUEUED_SEND_CANCEL_ACTION = "Cancel"
private const val QUEUED_SEND_CANCELED_NOTICE =
    "Canceled. That one won't be sent unless you try again."
private const val QUEUED_TEXT_SEND_CANCELED_NOTICE =
    "This won't be sent again. If Buddy already got it, he may still respond."
private const val QUEUED_TEXT_SEND_CANCELED_WHILE_SENDING_NOTICE =
    "This won't be retried. A send was already in progress, so Buddy may still get it."
private const val STEERING_RETRY_NOTICE =
    "That update did not reach the response in progress. You can retry it while that same response is still active."
private const val STEERING_RETRY_ACTION = "Retry"
private const val STEERING_RETRY_EXPIRED_NOTICE =
    "That response has already moved on, so this update was not sent."
private const val STEERING_RETRY_SENT_NOTICE =
    "Your update reached the response in progress."
private const val STEERING_FAILED_NOTICE =
    "That update could not reach the response in progress. It was not sent."
private const val ATTACHMENT_SEND_FAILED_NOTICE =
    "That attachment couldn't be sent. Please add it again when you're ready."

/**
 * The match is exact, so a kind such as "Video" with a capital letter falls through to the file
 * message.
 */
internal fun VisualAttachmentUploadRecord.defaultAttachmentMessage(): String = when (attachmentKind) {
    VIDEO_ATTACHMENT_KIND -> "Take a look at this video."
    IMAGE_ATTACHMENT_KIND -> "Take a look at this image."
    else -> "Take a look at this file."
}

/**
 * Uses the stored canonicalTurnId first. Otherwise it looks up the user message with
 * canonicalMessageId, but only in a snapshot of this handoff's own session. Returns null when
 * neither id is set, when the snapshot is null or belongs to another session, or when no user
 * message matches.
 */
internal fun PendingLocalHandoff.resolvedTurnId(snapshot: SessionSnapshot?): String? =
    canonicalTurnId
        ?: canonicalMessageId?.let { messageId ->
            snapshot
                ?.takeIf { it.session.sessionId == sessionId }
                ?.messages
                ?.firstOrNull { message ->
                    message.messageId == messageId && message.role == "user"
                }
                ?.turnId
        }

/**
 * Trimming before the split keeps a leading empty token out of the result, so "  Ana Maria " gives
 * "Ana". Null or blank input gives null.
 */
internal fun personGreetingName(displayName: String?): String? =
    displayName
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.split(Regex("\\s+"))
        ?.firstOrNull()

/**
 * A null setup maps to Unknown.
 */
internal fun accountSetupStatusFromMe(setup: AccountSetupStateDto?): AccountSetupStatus =
    when (setup?.done) {
        true -> AccountSetupStatus.Done
        false -> AccountSetupStatus.Pending
        null -> AccountSetupStatus.Unknown
    }

/**
 * A known Pending or Done status survives a failed read. Only the unresolved states are
 * reclassified: to Unreachable when the mapped error is a network failure, otherwise to Unknown.
 */
internal fun accountSetupStatusAfterFailedRead(
    current: AccountSetupStatus,
    error: Throwable,
): AccountSetupStatus = when (current) {
    AccountSetupStatus.Pending,
    AccountSetupStatus.Done,
    -> current
    // So an Unreachable status drops back to Unknown if the next failure is not a network failure.
    AccountSetupStatus.Unresolved,
    AccountSetupStatus.Unreachable,
    AccountSetupStatus.Unknown,
    -> if (CommonApiErrorMapper.map(error) is ApiError.NetworkFailure) {
        AccountSetupStatus.Unreachable
    } else {
        AccountSetupStatus.Unknown
    }
}

/**
 * True whenever the live status has an active request, even with a null snapshot, or when any
 * current snapshot action allows a stop request. A null snapshot with no active request gives
 * false.
 */
internal fun canStopCurrentResponse(
    snapshot: SessionSnapshot?,
    status: LiveSessionContinuityStatus,
): Boolean = status.activeRequestId != null || snapshot?.currentActions.orEmpty().any { action ->
    action.canRequestStop
}
