/*
 * Holds the fixed wording for the scheduled-work manager and its edit and planning dialogs, plus
 * helpers that turn schedule state into display lines. lifecycleLabel and runOutcomeLabel map each
 * enum value to one of the label constants, and the history and last-run lines reuse
 * runOutcomeLabel. The timestamp lines all pass their raw strings through toShortDateLabel.
 * nextLine and watchChecksLine choose their text from watch-check data when it is present and fall
 * back to run timing only in nextLine. Several labels are shared between lifecycle and run-outcome
 * display, so rewording one constant changes both.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.data.ScheduleLifecycle
import space.pritezo.app.data.ScheduleRunOutcome
import space.pritezo.app.data.WatchCheckState
import space.pritezo.app.data.checkState
import space.pritezo.app.api.OutcomeWatchChecksDto

/**
 * User-facing labels and notes for the scheduled-work manager.
 */
internal object ScheduledTasksScreenCopy {
    const val TITLE = "Scheduled work"
    const val DETAIL = "Reminders and repeating work Buddy is set to handle. You can pause, run, or delete anything here."
    const val ASK_BUDDY_ACTION = "Ask Buddy to change it"
    const val LOADING_DETAIL = "Loading your scheduled work…"
    const val EMPTY_DETAIL = "Ask Buddy for a reminder or repeating check and it will show up here."
    const val OFFLINE_DETAIL = "Existing scheduled work keeps running. Try this view again when the connection settles."
    const val NEEDS_SIGN_IN_DETAIL = "Sign in again to see your reminders and repeating work."
    const val PAUSE_ACTION = "Pause"
    const val RESUME_ACTION = "Resume"
    const val DELETE_ACTION = "Delete"
    const val RUN_NOW_ACTION = "Run now"
    const val HISTORY_ACTION = "History"
    const val EDIT_ACTION = "Edit"
    const val SAVE_ACTION = "Save"
    const val CANCEL_ACTION = "Cancel"
    const val EDIT_DIALOG_TITLE = "Edit scheduled work"
    const val EDIT_TITLE_LABEL = "Name"
    const val EDIT_INSTRUCTION_NOTE =
        "Change the name and simple timing here. Ask Buddy to change what happens, who it's for, or a more unusual schedule."
    const val EDIT_TIMING_TITLE = "Timing"
    const val EDIT_ONCE_ACTION = "Once"
    const val EDIT_REPEATING_ACTION = "Repeating"
    const val EDIT_TIME_LABEL = "Time"
    const val EDIT_REPEAT_LABEL = "Repeat"
    val EDIT_FRIENDLY_REPEAT_DETAIL =
        "Describe it naturally, like every weekday at 9 AM. Repeats can be as often as every minute."
    const val EDIT_TIMING_NOTE = "Times use the saved time zone shown below."
    const val EDIT_EXACT_TIMING_TITLE = "This timing needs Buddy"
    const val EDIT_EXACT_TIMING_DETAIL =
        "This schedule uses an exact rule. Its timing will stay unchanged unless you ask Buddy to change it."
    const val EDIT_WATCH_TIMING_DETAIL =
        "This watch chooses when it checks. Its timing stays unchanged unless you ask Buddy to change it."
    const val EDIT_EXACT_TIMING_ACTION = "Ask Buddy to change the timing"
    const val CALENDAR_TITLE = "Pick a day"
    const val CALENDAR_DETAIL = "Choose a date to plan something with Buddy."
    const val PLAN_DIALOG_TITLE = "Plan with Buddy"
    const val PLAN_INSTRUCTION_LABEL = "What should Buddy do?"
    const val PLAN_INSTRUCTION_DETAIL =
        "Ask for a reminder or real work. Buddy will ask if anything is unclear."
    const val PLAN_ADD_TIME_ACTION = "Add a time"
    const val PLAN_CONTINUE_ACTION = "Continue in chat"
    const val PLAN_DATE_ACTION = "Choose date"
    const val PLAN_TIME_ACTION = "Choose time"
    const val PLAN_TIMEZONE_PREFIX = "Times use"
    const val EDIT_TIMEZONE_REQUIRED = "Add a time zone."
    const val EDIT_TIMEZONE_INVALID = "Use a valid time zone like America/Denver."
    const val EDIT_ONE_TIME_INVALID = "Choose a date and time."
    const val EDIT_REPEAT_REQUIRED = "Describe when this should repeat."
    const val EDIT_TIMING_INVALID = "Check the timing before saving."
    val EDIT_MINUTELY_INTERVAL_TOO_SHORT =
        "Repeats can happen once a minute or less often. Choose one minute or more."

    /**
     * COMPLETED_LABEL and FAILED_LABEL are used both for a schedule's lifecycle and for a single
     * run's outcome, so any change in wording shows in both places.
     */
    const val ACTIVE_LABEL = "Active"
    const val PAUSED_LABEL = "Paused"
    const val COMPLETED_LABEL = "Done"
    const val FAILED_LABEL = "Needs attention"
    const val DELETED_LABEL = "Deleted"
    const val WORKING_LABEL = "Working"
    const val SKIPPED_LABEL = "Skipped"
    const val NEEDS_YOU_LABEL = "Needs you"
    const val UNKNOWN_LIFECYCLE_LABEL = "Status unclear"
    const val UNKNOWN_OUTCOME_LABEL = "Outcome unclear"
    const val HISTORY_TITLE = "Recent runs"
    const val HISTORY_LOADING = "Checking recent runs..."
    const val DETAIL_TITLE = "Scheduled work details"
    const val MISSING_TASK_DETAIL =
        "It may have been deleted or changed on another device. Refresh scheduled work to check."
    const val NO_RUN_SUMMARY = "No summary available."

    /**
     * The title goes in as given, inside double quotes, and the trailing colon and space leave
     * room for the user to type the change after it in chat.
     */
    fun editInChatPrefill(title: String): String =
        """Change my scheduled work "$title": """

    /**
     * All of the wording comes from SchedulePlanningPolicy.requestForBuddy; a null time is passed
     * on unchanged.
     */
    fun planInChatPrefill(
        date: String,
        time: String?,
        timezone: String,
        instruction: String,
    ): String = SchedulePlanningPolicy.requestForBuddy(
        isoDate = date,
        isoTime = time,
        timeZoneId = timezone,
        instruction = instruction,
    )

    /**
     * The when has no else branch, so adding a ScheduleLifecycle value will not compile until it
     * gets a label here.
     */
    fun lifecycleLabel(lifecycle: ScheduleLifecycle): String = when (lifecycle) {
        ScheduleLifecycle.Active -> ACTIVE_LABEL
        ScheduleLifecycle.Paused -> PAUSED_LABEL
        ScheduleLifecycle.Completed -> COMPLETED_LABEL
        // NeedsAttention reads "Needs attention" through FAILED_LABEL, the same text that a failed
        // run shows.
        ScheduleLifecycle.NeedsAttention -> FAILED_LABEL
        ScheduleLifecycle.Deleted -> DELETED_LABEL
        ScheduleLifecycle.Unknown -> UNKNOWN_LIFECYCLE_LABEL
    }

    fun runOutcomeLabel(outcome: ScheduleRunOutcome): String = when (outcome) {
        // A run that has started but not finished is shown as "Working".
        ScheduleRunOutcome.Started -> WORKING_LABEL
        ScheduleRunOutcome.Succeeded -> COMPLETED_LABEL
        ScheduleRunOutcome.Failed -> FAILED_LABEL
        ScheduleRunOutcome.Skipped -> SKIPPED_LABEL
        ScheduleRunOutcome.NeedsYou -> NEEDS_YOU_LABEL
        ScheduleRunOutcome.Unknown -> UNKNOWN_OUTCOME_LABEL
    }

    /**
     * For example, a Failed outcome gives "Needs attention - " followed by the short label of
     * scheduledFor.
     */
    fun runHistoryStatusLine(
        outcome: ScheduleRunOutcome,
        scheduledFor: String,
    ): String = "${runOutcomeLabel(outcome)} - ${scheduledFor.toShortDateLabel()}"

    fun nextRunLine(nextRunAt: String): String = "Next: ${nextRunAt.toShortDateLabel()}"

    /**
     * When watchChecks is present, only its nextCheckAt is used, so a watch with no next check
     * returns null even if nextRunAt is set; without watchChecks, a null nextRunAt also gives
     * null.
     */
    fun nextLine(nextRunAt: String?, watchChecks: OutcomeWatchChecksDto?): String? =
        if (watchChecks != null) {
            watchChecks.nextCheckAt?.let { "Next check: ${it.toShortDateLabel()}" }
        } else {
            nextRunAt?.let(::nextRunLine)
        }

    fun watchChecksLine(watchChecks: OutcomeWatchChecksDto?): String? {
        // NotChecking is checked first, so it wins over every other state, even when lastCheckedAt
        // is missing.
        if (watchChecks != null && watchChecks.checkState == WatchCheckState.NotChecking) {
            val lastChecked = watchChecks.lastCheckedAt ?: return "Not checking right now"
            return "Last checked: ${lastChecked.toShortDateLabel()} - not checking right now"
        }
        // Any other watch state with no lastCheckedAt, or no watch data at all, yields no line.
        if (watchChecks != null && watchChecks.lastCheckedAt != null) {
            val since = watchChecks.checksSince
            // Only a count of exactly 1 takes the singular form; 0 or 3 read "checks".
            val phrase = "check".takeIf { since.count == 1 } ?: "checks"
            val checkedSince =
                if (since.since != null) " - ${since.count} $phrase since ${since.since.toShortDateLabel()}" else ""
            // In this branch the returned line does not include the check count, and it says that
            // the value could not be read.
            if (watchChecks.checkState == WatchCheckState.UnableToObserve) {
                val lastObserved =
                    if (watchChecks.lastObservedAt != null) ", last read ${watchChecks.lastObservedAt.toShortDateLabel()}" else " yet"
                return "Last checked: ${watchChecks.lastCheckedAt.toShortDateLabel()} - couldn't read it$lastObserved"
            }
            return "Last checked: ${watchChecks.lastCheckedAt.toShortDateLabel()}$checkedSince"
        }
        return null
    }

    fun lastRunLine(
        lastRunAt: String,
        outcome: ScheduleRunOutcome?,
    ): String {
        // A null outcome leaves just "Last: " and the date, with no dash.
        val outcomeLabel = outcome?.let { " - ${runOutcomeLabel(it)}" } ?: ""
        return "Last: ${lastRunAt.toShortDateLabel()}$outcomeLabel"
    }
}
