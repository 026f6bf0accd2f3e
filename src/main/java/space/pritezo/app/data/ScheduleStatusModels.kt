/*
 * Maps the raw status strings on scheduled-task, run and watch-check DTOs to enums, and works out
 * whether a schedule needs attention. The string mappers match exact lowercase snake_case values
 * and fall back to Unknown, so a new or differently cased server value does not throw. The DTO
 * properties only apply those mappers to their status fields.
 */
package space.pritezo.app.data

import space.pritezo.app.api.OutcomeWatchChecksDto
import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.api.ScheduledTaskRunDto

fun String.toScheduleLifecycle(): ScheduleLifecycle = when (this) {
    "active" -> ScheduleLifecycle.Active
    "paused" -> ScheduleLifecycle.Paused
    "completed" -> ScheduleLifecycle.Completed
    "needs_attention" -> ScheduleLifecycle.NeedsAttention
    "deleted" -> ScheduleLifecycle.Deleted
    else -> ScheduleLifecycle.Unknown
}

fun String.toScheduleRunOutcome(): ScheduleRunOutcome = when (this) {
    "started" -> ScheduleRunOutcome.Started
    "succeeded" -> ScheduleRunOutcome.Succeeded
    "failed" -> ScheduleRunOutcome.Failed
    "skipped" -> ScheduleRunOutcome.Skipped
    "needs_you" -> ScheduleRunOutcome.NeedsYou
    else -> ScheduleRunOutcome.Unknown
}

fun String.toWatchCheckState(): WatchCheckState = when (this) {
    "not_checking" -> WatchCheckState.NotChecking
    "scheduled" -> WatchCheckState.Scheduled
    "checking" -> WatchCheckState.Checking
    "observed_condition_not_met" -> WatchCheckState.ObservedConditionNotMet
    "observed_condition_met" -> WatchCheckState.ObservedConditionMet
    "unable_to_observe" -> WatchCheckState.UnableToObserve
    else -> WatchCheckState.Unknown
}

val OutcomeWatchChecksDto.checkState: WatchCheckState
    get() = state.toWatchCheckState()

val ScheduledTaskDto.lifecycle: ScheduleLifecycle
    get() = status.toScheduleLifecycle()

/**
 * A null lastOutcome stays null instead of mapping to Unknown.
 */
val ScheduledTaskDto.lastRunOutcome: ScheduleRunOutcome?
    get() = lastOutcome?.toScheduleRunOutcome()

val ScheduledTaskRunDto.outcome: ScheduleRunOutcome
    get() = status.toScheduleRunOutcome()

/**
 * Returns true for a needs_attention status, or for a last run that failed or needs you. For
 * example, a paused schedule whose last run succeeded returns false, and so do Unknown values.
 */
fun ScheduledTaskDto.needsAttention(): Boolean =
    lifecycle == ScheduleLifecycle.NeedsAttention ||
        lastRunOutcome == ScheduleRunOutcome.Failed ||
        lastRunOutcome == ScheduleRunOutcome.NeedsYou
