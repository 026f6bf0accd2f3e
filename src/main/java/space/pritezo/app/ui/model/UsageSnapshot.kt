/*
 * Pairs a plan name with a ready-made remaining-usage label for display.
 */
package space.pritezo.app.ui.model

data class UsageSnapshot(
    val planName: String,
    val remainingLabel: String,
)
