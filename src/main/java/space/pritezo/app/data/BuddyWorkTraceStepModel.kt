/*
 * Records one step of a message's work trace, with its text, outcome and time.
 */
package space.pritezo.app.data

data class BuddyWorkTraceStepModel(
    val stepId: String,
    val modelAuthoredLine: String,
    val success: Boolean,
    val occurredAt: String,
)
