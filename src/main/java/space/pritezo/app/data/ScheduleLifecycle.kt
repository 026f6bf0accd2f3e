/*
 * Lifecycle states of a schedule. Unknown covers any status string that is not recognised.
 */
package space.pritezo.app.data

enum class ScheduleLifecycle {
    Active,
    Paused,
    Completed,
    NeedsAttention,
    Deleted,
    Unknown,
}
