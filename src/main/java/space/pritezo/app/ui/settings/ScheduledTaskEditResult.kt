/*
 * Result of createSchedule: a built schedule spec, or a message explaining why none was built.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.api.ScheduleSpecDto

internal data class ScheduledTaskEditResult(
    val schedule: ScheduleSpecDto? = null,
    val message: String? = null,
)
