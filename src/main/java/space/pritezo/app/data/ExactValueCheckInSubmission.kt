/*
 * Sealed submission type; a Batch carries a list of answers sent together.
 */
package space.pritezo.app.data

sealed interface ExactValueCheckInSubmission {
    data class Batch(
        val answers: List<ExactValueCheckInAnswer>,
    ) : ExactValueCheckInSubmission
}
