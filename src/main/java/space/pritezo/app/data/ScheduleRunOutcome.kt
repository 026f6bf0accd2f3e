/*
 * Outcomes of a scheduled run. Unknown absorbs status strings that are not recognised.
 */
package space.pritezo.app.data

enum class ScheduleRunOutcome {
    Started,
    Succeeded,
    Failed,
    Skipped,
    NeedsYou,
    Unknown,
}
