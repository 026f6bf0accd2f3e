/*
 * Bundles two integer counts, needsLook and active, as one value.
 */
package space.pritezo.app.ui.settings

internal data class ScheduledAttentionCounts(
    val needsLook: Int,
    val active: Int,
)
