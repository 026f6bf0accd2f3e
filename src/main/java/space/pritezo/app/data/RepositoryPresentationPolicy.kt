/*
 * Turns thrown errors and API response objects into screen states and user-facing text. Each
 * Throwable extension first goes through toApiError, which hands the throwable to the
 * ApiErrorMapper. It then picks a state or message for each ApiError case. Sign-in failures become
 * sign-in states, network and temporary failures become offline states or retry text, and
 * server-side rejections mostly show the server's message or a fallback. Response builders return
 * Empty only when there is nothing to show and no command summary is waiting. Session snapshots
 * become Loaded or Empty depending on whether any of their collections has entries.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.ListScheduledTasksResponseDto
import space.pritezo.app.api.RuntimeSkillDto
import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.api.SkillListOutputDto

/**
 * Every conversion in this file gets its ApiError here, so a change to the mapper changes how
 * every screen classifies failures.
 */
internal fun Throwable.toApiError(errorMapper: ApiErrorMapper): ApiError {
    return errorMapper.map(this)
}

internal fun Throwable.toAgentSessionScreenState(errorMapper: ApiErrorMapper): AgentSessionScreenState {
    return toApiError(errorMapper).toAgentSessionScreenState()
}

/**
 * A null message on a rejection becomes empty text rather than a fallback sentence, unlike the
 * skill and memory mappings below. The else branch catches the remaining cases, such as
 * MalformedResponse, Unexpected and UpgradeRequired.
 */
internal fun Throwable.toScreenState(errorMapper: ApiErrorMapper): ScreenState<Nothing> {
    return when (val error = toApiError(errorMapper)) {
        is ApiError.AuthRequired -> ScreenState.NeedsSignIn
        is ApiError.LimitReached -> ScreenState.Limited(error.message)
        is ApiError.ServerRejected,
        is ApiError.ValidationRejected,
        is ApiError.NotFound,
        is ApiError.StaleOrConflict -> ScreenState.ServerRejected(error.message ?: "")
        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure -> ScreenState.Offline
        else -> ScreenState.UnexpectedFailure("Something went wrong.")
    }
}

/**
 * LimitReached is grouped with the rejections and shown as an error instead of a separate limited
 * state. A null or blank server message falls back to the generic browsing text.
 */
internal fun Throwable.toAccountSkillCatalogState(errorMapper: ApiErrorMapper): AccountSkillCatalogState {
    return when (val error = toApiError(errorMapper)) {
        is ApiError.AuthRequired -> AccountSkillCatalogState.NeedsSignIn
        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure -> AccountSkillCatalogState.Offline

        is ApiError.ServerRejected,
        is ApiError.ValidationRejected,
        is ApiError.NotFound,
        is ApiError.StaleOrConflict,
        is ApiError.LimitReached -> AccountSkillCatalogState.Error(
            (error.message ?: "").ifBlank { "Skills can't be browsed right now." },
        )

        else -> AccountSkillCatalogState.Error("Something went wrong while browsing skills.")
    }
}

/**
 * Network and temporary failures become retry text, not an Offline state. Conflict and not-found
 * ignore the server message and give fixed guidance to refresh.
 */
internal fun Throwable.toMemoryScreenState(errorMapper: ApiErrorMapper): MemoryScreenState {
    return when (val error = toApiError(errorMapper)) {
        is ApiError.AuthRequired -> MemoryScreenState.NeedsSignIn
        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure -> MemoryScreenState.Error("Memory can't be refreshed right now. Try again in a moment.")

        is ApiError.StaleOrConflict -> MemoryScreenState.Error("That memory changed. Refresh and try again.")
        is ApiError.NotFound -> MemoryScreenState.Error("That memory is already gone. Refresh the list.")
        is ApiError.ServerRejected,
        is ApiError.ValidationRejected,
        is ApiError.LimitReached -> MemoryScreenState.Error(
            (error.message ?: "").ifBlank { "Memory couldn't be updated right now." },
        )

        else -> MemoryScreenState.Error("Something went wrong while refreshing memory.")
    }
}

/**
 * Returns text instead of a state, so the caller can show it beside recent runs already on screen.
 * For LimitReached the message is used without a null fallback.
 */
internal fun Throwable.toScheduledTaskRunHistoryMessage(errorMapper: ApiErrorMapper): String {
    return when (val error = toApiError(errorMapper)) {
        is ApiError.AuthRequired -> "Sign in again to see recent runs."
        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure -> "Can't refresh recent runs right now."

        is ApiError.ServerRejected,
        is ApiError.ValidationRejected,
        is ApiError.NotFound,
        is ApiError.StaleOrConflict -> (error.message ?: "")
            .ifBlank { "Recent runs can't be shown right now." }

        is ApiError.LimitReached -> error.message.ifBlank { "Give this a minute, then try again." }
        else -> "Something went wrong while loading recent runs."
    }
}

internal fun Throwable.toScheduledTaskMutationFailureMessage(errorMapper: ApiErrorMapper): String {
    return when (val error = toApiError(errorMapper)) {
        is ApiError.AuthRequired -> "Sign in again to update this scheduled work."
        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure -> "That can't be updated while the connection is unsettled."

        is ApiError.ServerRejected,
        is ApiError.ValidationRejected,
        is ApiError.NotFound,
        is ApiError.StaleOrConflict -> (error.message ?: "")
            .ifBlank { "That scheduled work couldn't be updated." }

        is ApiError.LimitReached -> error.message.ifBlank { "Give this a minute, then try again." }
        else -> "Something went wrong while updating that scheduled work."
    }
}

/**
 * Empty is returned only when all three are absent. For example, an empty skill list with the
 * summary "Done." still yields Loaded, so the summary stays visible.
 */
internal fun SkillListOutputDto.toAccountSkillsScreenState(
    selectedSkill: RuntimeSkillDto? = null,
    lastCommandSummary: String? = null,
): ScreenState<AccountSkillsContent> {
    if (skills.isEmpty() && selectedSkill == null && lastCommandSummary == null) {
        return ScreenState.Empty
    }

    return ScreenState.Loaded(
        AccountSkillsContent(
            skillIndexVersion = skillIndexVersion,
            skills = skills,
            selectedSkill = selectedSkill,
            lastCommandSummary = lastCommandSummary,
        ),
    )
}

internal fun ListScheduledTasksResponseDto.toScheduledTasksScreenState(
    sessionId: String?,
    lastCommandSummary: String? = null,
    authoritativeTask: ScheduledTaskDto? = null,
): ScreenState<ScheduledTasksContent> {
    // The authoritative task replaces its listed copy, or is appended when not listed yet.
    val orderedTasks = authoritativeTask?.let { updatedTask ->
        val replaced = tasks.map { existingTask ->
            if (existingTask.scheduledTaskId == updatedTask.scheduledTaskId) {
                updatedTask
            } else {
                existingTask
            }
        }
        // If no listed task shares the id, the map above changed nothing. For tasks [A, B], an
        // updated B gives [A, B'], while a new C gives [A, B, C].
        if (replaced.any { it.scheduledTaskId == updatedTask.scheduledTaskId }) {
            replaced
        } else {
            replaced + updatedTask
        }
    } ?: tasks

    // Deleted tasks are filtered after the merge, so an authoritative copy whose status is
    // "deleted" hides the stale listed copy.
    val visibleTasks = orderedTasks.filterNot { it.status == "deleted" }
    // A pending summary keeps the state Loaded even after the last task is deleted, so a text like
    // "Deleted Report." can still be shown.
    if (visibleTasks.isEmpty() && lastCommandSummary == null) {
        return ScreenState.Empty
    }

    return ScreenState.Loaded(
        ScheduledTasksContent(
            sessionId = sessionId,
            tasks = visibleTasks,
            lastCommandSummary = lastCommandSummary,
        ),
    )
}

internal fun scheduledTaskCommandSummary(
    task: ScheduledTaskDto,
    action: String,
): String {
    // Any action outside the four known strings gets the generic "Updated" wording.
    return when (action) {
        "pause" -> "Paused ${task.title}."
        "resume" -> "Resumed ${task.title}."
        "run_now" -> "Started ${task.title} now."
        "delete" -> "Deleted ${task.title}."
        else -> "Updated ${task.title}."
    }
}

/**
 * There is no else branch, so a new ApiError case will not compile until it is mapped here.
 * Limited passes its message through as it is, while the other message-carrying states replace
 * null with empty text.
 */
internal fun ApiError.toAgentSessionScreenState(): AgentSessionScreenState {
    return when (this) {
        is ApiError.AuthRequired -> AgentSessionScreenState.NeedsSignIn
        is ApiError.LimitReached -> AgentSessionScreenState.Limited(message)
        is ApiError.StaleOrConflict,
        is ApiError.ValidationRejected -> AgentSessionScreenState.StaleOrRejected(message ?: "")

        is ApiError.ServerRejected,
        is ApiError.NotFound -> AgentSessionScreenState.ServerRejected(message ?: "")

        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure -> AgentSessionScreenState.Offline

        is ApiError.MalformedResponse,
        is ApiError.Unexpected,
        is ApiError.UpgradeRequired -> AgentSessionScreenState.UnexpectedFailure("Something went wrong.")
    }
}

/**
 * Both outcomes carry the snapshot, so an empty session still keeps its identity and metadata.
 */
internal fun stateForSnapshot(snapshot: SessionSnapshot): AgentSessionScreenState {
    return if (snapshot.isReadable()) {
        AgentSessionScreenState.Loaded(snapshot)
    } else {
        AgentSessionScreenState.Empty(snapshot)
    }
}

/**
 * One non-empty collection is enough. Pending interactions are checked through their items list.
 */
private fun SessionSnapshot.isReadable(): Boolean {
    return messages.isNotEmpty() ||
        activity.isNotEmpty() ||
        currentActions.isNotEmpty() ||
        pendingInteractions.items.isNotEmpty() ||
        receipts.isNotEmpty()
}
