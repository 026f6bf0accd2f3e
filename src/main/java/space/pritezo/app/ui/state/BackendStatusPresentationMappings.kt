/*
 * Collapses backend activity state strings into the fewer ActivityStatus values shown in the UI.
 * For example, running and finishing both become Working, and any unrecognized state shows as
 * Paused, like stopped and sleeping.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.ui.ActivityStatus

internal fun String.toActivityStatus(): ActivityStatus = when (this) {
    "running" -> ActivityStatus.Working
    "finishing" -> ActivityStatus.Working
    "queued" -> ActivityStatus.OnIt
    "waking" -> ActivityStatus.OnIt
    "sleeping" -> ActivityStatus.Paused
    "waiting_for_user" -> ActivityStatus.NeedsYou
    "draft" -> ActivityStatus.OnIt
    "stopping" -> ActivityStatus.Stopping
    "stopped" -> ActivityStatus.Paused
    "limited" -> ActivityStatus.HitWall
    "timed_out" -> ActivityStatus.HitWall
    "failed" -> ActivityStatus.HitWall
    "complete" -> ActivityStatus.Done
    else -> ActivityStatus.Paused
}
