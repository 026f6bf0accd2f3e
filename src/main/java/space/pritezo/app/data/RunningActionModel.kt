/*
 * Immutable snapshot of one action within a session, bundling status, an optional check-in and
 * artifacts, and deriving whether stopping may be requested.
 */
package space.pritezo.app.data

import space.pritezo.app.ui.ActivityStatus

data class RunningActionModel(
    val actionId: String,
    val sessionId: String,
    val title: String,
    val summary: String,
    val status: ActivityStatus,
    val createdAt: String,
    val latestActivity: String?,
    val activeCheckIn: CheckInModel?,
    val artifacts: List<TaskArtifactModel>,
    val hasReceiptReady: Boolean,
) {
    /**
     * Recomputed from status on each read: true for OnIt, Working or NeedsYou, false for any other
     * value.
     */
    val canRequestStop: Boolean
        get() = status == ActivityStatus.OnIt ||
            status == ActivityStatus.Working ||
            status == ActivityStatus.NeedsYou
}
