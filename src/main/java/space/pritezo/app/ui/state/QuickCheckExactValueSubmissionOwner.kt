/*
 * Identifies which session, check-in and input a submission belongs to.
 */
package space.pritezo.app.ui.state

data class QuickCheckExactValueSubmissionOwner(
    val sessionId: String,
    val checkInId: String,
    val opaqueInputId: String,
)
