/*
 * Bundles a scheduled-tasks screen state, a planning time zone id and one callback per action on a
 * scheduled entry into a single immutable value.
 */
package space.pritezo.desktop

import space.pritezo.app.api.ScheduleSpecDto
import space.pritezo.app.data.ScheduledTasksContent
import space.pritezo.app.data.ScreenState

/**
 * Being a data class, equality compares each callback by reference, so building new lambdas yields
 * an unequal instance.
 */
internal data class DesktopScheduledWorkSection(
    val state: ScreenState<ScheduledTasksContent>,
    val planningTimeZoneId: String,
    val onRefresh: () -> Unit,
    val onAskBuddyToChange: (title: String) -> Unit,
    val onPlanWithBuddy: (request: String) -> Unit,
    val onPause: (automationId: String, rowVersion: String) -> Unit,
    val onResume: (automationId: String, rowVersion: String) -> Unit,
    val onDelete: (automationId: String, rowVersion: String) -> Unit,
    val onRunNow: (automationId: String, rowVersion: String) -> Unit,
    val onLoadHistory: (automationId: String, rowVersion: String) -> Unit,
    val onUpdate: (
        automationId: String,
        rowVersion: String,
        title: String?,
        schedule: ScheduleSpecDto?,
    ) -> Unit,
)
