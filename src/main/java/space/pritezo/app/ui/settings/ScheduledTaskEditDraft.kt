/*
 * Holds the schedule edit form's field values, filled from a stored spec by
 * ScheduledTaskEditPolicy.draftFor.
 */
package space.pritezo.app.ui.settings

internal data class ScheduledTaskEditDraft(
    val mode: String = "recurring",
    val date: String = "",
    val time: String = "",
    val timezone: String = "UTC",
    val recurringExpression: String = "",
    val timingEditable: Boolean = true,
    val watchTiming: Boolean = false,
)
