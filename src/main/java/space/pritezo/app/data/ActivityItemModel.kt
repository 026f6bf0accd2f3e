/*
 * Describes one session activity entry; its summary, skill and source turn may be null.
 */
package space.pritezo.app.data

data class ActivityItemModel(
    val activityItemId: String,
    val sessionId: String,
    val at: String,
    val kind: DomainActivityKind,
    val label: String,
    val summary: String?,
    val skillId: String?,
    val sourceTurnId: String?,
)
