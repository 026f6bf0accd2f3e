package space.pritezo.app.data

import space.pritezo.app.api.ActivityItemDto
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.BuddyMessageWebSourceDto
import space.pritezo.app.api.BuddyWorkTraceStepDto
import space.pritezo.app.api.ModelWorkingTodoItemDto
import space.pritezo.app.api.ModelWorkingTodoSnapshotDto
import space.pritezo.app.api.NeedsYouCheckInDto
import space.pritezo.app.api.PendingInteractionDto
import space.pritezo.app.api.PendingInteractionSnapshotDto
import space.pritezo.app.api.ResultReceiptDto
import space.pritezo.app.api.RunningActionDto
import space.pritezo.app.api.TaskArtifactDto
import space.pritezo.app.api.dto.SecretShareReleaseRequestDto
import space.pritezo.app.ui.ActivityStatus
import space.pritezo.app.ui.state.toActivityStatus

fun BuddyMessageModel.isSystemMessage(): Boolean = role == SYSTEM_ROLE

/**
 * The snapshot mapping uses this to decide whether a primary interaction id may be kept, so a
 * SecretShareRelease can never be primary.
 */
fun PendingInteractionModel.needsPerson(): Boolean = this !is PendingInteractionModel.SecretShareRelease

/**
 * The result depends on both kind and fields: a Question with no options and allowsFreeText false
 * gets an empty set, and a Connection gets Connect only while NeedsConnection, so Connecting,
 * Checking and Unknown get nothing.
 */
fun PendingInteractionModel.controls(): Set<PendingInteractionControl> = when (this) {
    is PendingInteractionModel.Question -> buildSet {
        // Both checks run independently, so two options plus free text yields {Choice, FreeText}.
        if (options.isNotEmpty()) add(PendingInteractionControl.Choice)
        if (allowsFreeText) add(PendingInteractionControl.FreeText)
    }
    is PendingInteractionModel.ExactInput -> setOf(PendingInteractionControl.ExactValue)
    is PendingInteractionModel.Connection -> if (status == PendingConnectionStatus.NeedsConnection) {
        setOf(PendingInteractionControl.Connect)
    } else emptySet()
    is PendingInteractionModel.McpSignIn -> setOf(PendingInteractionControl.SignIn)
    is PendingInteractionModel.LiveHandoff,
    is PendingInteractionModel.HumanStep -> setOf(
        PendingInteractionControl.Done,
        PendingInteractionControl.Cancel,
    )
    is PendingInteractionModel.Confirmation -> setOf(
        PendingInteractionControl.Confirm,
        PendingInteractionControl.Decline,
    )
    is PendingInteractionModel.SecretShareRelease -> emptySet()
}

fun ModelWorkingTodoSnapshotDto.toDomainOrNull(): ModelWorkingTodoSnapshotModel? =
    todos.mapNotNull { it.toDomainOrNull() }
        .takeIf { it.isNotEmpty() }
        ?.let(::ModelWorkingTodoSnapshotModel)

private fun ModelWorkingTodoItemDto.toDomainOrNull(): ModelWorkingTodoItemModel? {
    // The text is stored trimmed, and whitespace-only text drops the item.
    val todoText = todo.trim().takeIf { it.isNotEmpty() } ?: return null
    // Matching is exact, so "Completed" or any other spelling drops the item instead of mapping to
    // a default.
    val todoStatus = when (status) {
        "pending" -> ModelWorkingTodoStatus.Pending
        "in_progress" -> ModelWorkingTodoStatus.InProgress
        "completed" -> ModelWorkingTodoStatus.Completed
        else -> return null
    }
    return ModelWorkingTodoItemModel(todo = todoText, status = todoStatus)
}

fun PendingInteractionSnapshotDto.toDomain(): PendingInteractionSnapshotModel {
    val mappedItems = items.mapNotNull { it.toDomainOrNull() }
    // Must run after mapping: if the named item was dropped as incomplete, or is a
    // SecretShareRelease, the primary id becomes null.
    val primary = primaryInteractionId?.takeIf { id ->
        mappedItems.any { it.interactionId == id && it.needsPerson() }
    }
    // openCount is copied from the DTO rather than counted from items, so it can differ from
    // items.size; negative counts are clamped to 0.
    return PendingInteractionSnapshotModel(
        items = mappedItems,
        primaryInteractionId = primary,
        openCount = openCount.coerceAtLeast(0),
        attentionVersion = attentionVersion.coerceAtLeast(0L),
    )
}

private fun PendingInteractionDto.toDomainOrNull(): PendingInteractionModel? {
    // These three fields are required for every kind; a blank value in any of them drops the
    // interaction.
    val id = interactionId.takeIf(String::isNotBlank) ?: return null
    val visibleDetail = prompt.takeIf(String::isNotBlank) ?: return null
    val time = createdAt.takeIf(String::isNotBlank) ?: return null
    // Kind strings match exactly. A return null inside an argument exits this whole function, so
    // e.g. a secret_share_release whose ordinal is -1 or null, or a confirmation with a blank
    // summary, is dropped.
    return when (kind) {
        "question" -> PendingInteractionModel.Question(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
            options = options.mapNotNull { option ->
                val optionId = option.optionId.takeIf(String::isNotBlank) ?: return@mapNotNull null
                // Options with a blank id are dropped, and a blank label falls back to the id, so
                // option "a" with label " " shows "a".
                val label = option.label.takeIf(String::isNotBlank) ?: optionId
                CheckInOptionModel(optionId, label, option.description)
            },
            allowsFreeText = allowsFreeText,
        )
        "exact_input" -> PendingInteractionModel.ExactInput(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
            fields = fields.mapNotNull { field ->
                val fieldId = field.opaqueFieldId.takeIf(String::isNotBlank) ?: return@mapNotNull null
                // Fields with a blank id are dropped, and the takeIf below discards the whole
                // ExactInput when no field survives.
                val label = field.label.takeIf(String::isNotBlank) ?: "Required value"
                CheckInExactValueInputModel(fieldId, label, field.inputKind)
            },
        ).takeIf { it.fields.isNotEmpty() }
        "connection" -> {
            // All three provider values are required; a non-blank but unrecognised status still
            // maps, to Unknown, rather than dropping the item.
            val provider = providerKey?.takeIf(String::isNotBlank) ?: return null
            val label = providerLabel?.takeIf(String::isNotBlank) ?: return null
            val providerStatus = status?.takeIf(String::isNotBlank) ?: return null
            PendingInteractionModel.Connection(
                interactionId = id,
                prompt = visibleDetail,
                createdAt = time,
                providerKey = provider,
                providerLabel = label,
                status = providerStatus.toPendingConnectionStatus(),
            )
        }
        "mcp_sign_in" -> PendingInteractionModel.McpSignIn(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
            displayName = displayName?.takeIf(String::isNotBlank) ?: return null,
            origin = origin?.takeIf(String::isNotBlank) ?: return null,
        )
        "live_handoff" -> PendingInteractionModel.LiveHandoff(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
            handoffId = handoffId?.takeIf(String::isNotBlank) ?: return null,
        )
        "human_step" -> PendingInteractionModel.HumanStep(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
        )
        "secret_share_release" -> PendingInteractionModel.SecretShareRelease(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
            refId = refId?.takeIf(String::isNotBlank) ?: return null,
            messageId = messageId?.takeIf(String::isNotBlank) ?: return null,
            ordinal = ordinal?.takeIf { it >= 0 } ?: return null,
        )
        "confirmation" -> PendingInteractionModel.Confirmation(
            interactionId = id,
            prompt = visibleDetail,
            createdAt = time,
            operationSummary = operationSummary?.takeIf(String::isNotBlank) ?: return null,
        )
        // Unknown kinds are dropped.
        else -> null
    }
}

/**
 * joinedTurnId wins over turnId when present. voiceMessageUnavailable is true only when a voice
 * status exists with state "unavailable", and web sources that fail validation are silently
 * omitted.
 */
fun BuddyMessageDto.toDomain(): BuddyMessageModel = BuddyMessageModel(
    messageId = messageId,
    sessionId = sessionId,
    turnId = joinedTurnId ?: turnId,
    role = when (role) {
        "user", "buddy", SYSTEM_ROLE -> role
        // Unknown roles fall back to system.
        else -> SYSTEM_ROLE
    },
    text = text,
    createdAt = createdAt,
    source = source,
    attachmentIds = attachmentIds,
    attachments = attachments,
    voiceMessageUnavailable = voiceMessageStatus?.state == "unavailable",
    relatedActionId = relatedActionId,
    secretIngressNotice = secretIngressNotice?.let {
        // Copies the notice's three fields unchanged when a notice is present; otherwise the model
        // gets null.
        SecretAwareIngressNoticeModel(
            hiddenValueCount = it.hiddenValueCount,
            canUseOnce = it.canUseOnce,
            message = it.message,
        )
    },
    workTrace = workTrace.map { it.toDomain() },
    webSources = webSources.mapNotNull { it.toDomainOrNull() },
)

fun BuddyMessageWebSourceDto.toDomainOrNull(): BuddyMessageWebSourceModel? {
    val destination = url.trim()
    val isWebUrl = destination.startsWith("https://", ignoreCase = true) ||
        destination.startsWith("http://", ignoreCase = true)
    if (!isWebUrl) {
        return null
    }
    // A title that trims to empty becomes null rather than an empty string.
    return BuddyMessageWebSourceModel(
        url = destination,
        title = title?.trim()?.takeIf(String::isNotEmpty),
    )
}

/**
 * A direct field copy with no validation or defaults.
 */
fun BuddyWorkTraceStepDto.toDomain(): BuddyWorkTraceStepModel = BuddyWorkTraceStepModel(
    stepId = stepId,
    modelAuthoredLine = modelAuthoredLine,
    success = success,
    occurredAt = occurredAt,
)

/**
 * hasReceiptReady is derived from the same status and is true only for Done.
 */
fun RunningActionDto.toDomain(): RunningActionModel = RunningActionModel(
    actionId = actionId,
    sessionId = sessionId,
    title = title.ifBlank { "Current action" },
    summary = summary,
    status = status.toActivityStatus(),
    createdAt = createdAt,
    latestActivity = latestActivity,
    activeCheckIn = activeCheckIn?.toDomain(),
    artifacts = artifacts.map(TaskArtifactDto::toDomain),
    hasReceiptReady = status.toActivityStatus() == ActivityStatus.Done,
)

/**
 * A blank label falls back to the enum name, so kind "skill_saved" shows "SkillSaved" and any
 * unrecognised kind shows "Unknown".
 */
fun ActivityItemDto.toDomain(): ActivityItemModel = ActivityItemModel(
    activityItemId = activityItemId,
    sessionId = sessionId,
    at = at,
    kind = kind.toDomainActivityKind(),
    label = label.ifBlank { kind.toDomainActivityKind().name },
    summary = summary,
    skillId = skillId,
    sourceTurnId = sourceTurnId,
)

/**
 * staleOrClosed is true for every status except Open, including Unknown.
 */
fun NeedsYouCheckInDto.toDomain(): CheckInModel = CheckInModel(
    checkInId = checkInId,
    actionId = taskId,
    status = status.toDomainCheckInStatus(),
    prompt = prompt,
    options = options.map {
        // Unlike pending question options, these are copied as is, with no filtering of blank ids
        // or labels.
        CheckInOptionModel(
            optionId = it.optionId,
            label = it.label,
            description = it.description,
        )
    },
    requirements = requirements.map { requirement ->
        CheckInRequirementModel(
            resolutionAction = requirement.resolutionAction,
            label = requirement.label,
            status = requirement.status,
            detailSummary = requirement.detailSummary,
            input = requirement.input?.let {
                // Each optional requirement detail is built only when the DTO carries it,
                // otherwise it stays null.
                CheckInExactValueInputModel(it.opaqueInputId, it.label, it.inputKind)
            },
            connection = requirement.connection?.let {
                CheckInConnectionRequirementModel(it.providerKey, it.providerLabel, it.resolutionReference)
            },
            mcpSignIn = requirement.mcpSignIn?.let {
                CheckInMcpSignInRequirementModel(it.displayName, it.origin, it.signInReference)
            },
            secretShareRelease = requirement.secretShareRelease?.toDomain(),
        )
    },
    shareRelease = shareRelease?.toDomain(),
    staleOrClosed = status.toDomainCheckInStatus() != DomainCheckInStatus.Open,
)

/**
 * Shared by the check-in level and the requirement level share release, so both map the same four
 * fields.
 */
private fun SecretShareReleaseRequestDto.toDomain() = SecretShareReleaseRequestModel(
    refId = refId,
    slot = slot,
    messageId = messageId,
    ordinal = ordinal,
)

/**
 * Blank kind, title and delivery get the fallbacks "other", "Saved file" and "saved_file";
 * byteSize and downloadPath pass through unchanged.
 */
fun TaskArtifactDto.toDomain(): TaskArtifactModel = TaskArtifactModel(
    artifactId = artifactId,
    actionId = taskId,
    kind = kind.ifBlank { "other" },
    title = title.ifBlank { "Saved file" },
    createdAt = createdAt,
    delivery = delivery.ifBlank { "saved_file" },
    byteSize = byteSize,
    downloadPath = downloadPath,
)

/**
 * The status goes through toActivityStatus, the same conversion RunningActionDto uses.
 */
fun ResultReceiptDto.toDomain(): ResultReceiptModel = ResultReceiptModel(
    receiptId = receiptId,
    actionId = taskId,
    status = status.toActivityStatus(),
    summary = summary,
    completedAt = completedAt,
    whatWasDone = whatWasDone,
    whatWasSaved = whatWasSaved.map {
        // Saved items keep artifact id, title, kind, delivery and size, but no download path.
        ReceiptSavedItemModel(
            artifactId = it.artifactId,
            title = it.title,
            kind = it.kind,
            delivery = it.delivery,
            byteSize = it.byteSize,
        )
    },
    sourcesUsed = sourcesUsed.map { it.label },
    assumptions = assumptions,
    unverifiedItems = unverifiedItems,
    sourceTurnId = sourceTurnId,
    nextAction = nextAction,
)

/**
 * Only exact lowercase strings match; anything else, blank included, becomes Unknown.
 */
private fun String.toDomainActivityKind(): DomainActivityKind = when (this) {
    "skill_saved" -> DomainActivityKind.SkillSaved
    "skill_updated" -> DomainActivityKind.SkillUpdated
    "memory" -> DomainActivityKind.Memory
    "system" -> DomainActivityKind.System
    else -> DomainActivityKind.Unknown
}

/**
 * Unknown also results from any unmatched string, and the check-in mapping treats it as stale or
 * closed.
 */
private fun String.toDomainCheckInStatus(): DomainCheckInStatus = when (this) {
    "open" -> DomainCheckInStatus.Open
    "answered" -> DomainCheckInStatus.Answered
    "cancelled" -> DomainCheckInStatus.Cancelled
    "expired" -> DomainCheckInStatus.Expired
    else -> DomainCheckInStatus.Unknown
}

/**
 * Only called after the connection mapping has rejected blank status, so Unknown here means a
 * non-blank value that is not recognised.
 */
private fun String.toPendingConnectionStatus(): PendingConnectionStatus = when (this) {
    "needs_connection" -> PendingConnectionStatus.NeedsConnection
    "connecting" -> PendingConnectionStatus.Connecting
    "checking" -> PendingConnectionStatus.Checking
    else -> PendingConnectionStatus.Unknown
}

/**
 * Shared by role normalisation and isSystemMessage, so both agree on which messages are system
 * messages.
 */
private const val SYSTEM_ROLE = "system"
