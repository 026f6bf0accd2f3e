/*
 * Moves an exact-value answer field through editing, submitting, retry and error states by copying
 * an immutable state. initial seeds the state from the input's id, label and kind. reduce maps
 * each event to a new state. prepareSubmission checks the typed value before sending and returns
 * either the trimmed value or a state already reduced with a rejection message.
 * acceptsSubmissionOutcome lets a caller drop a late result whose session, check-in or input no
 * longer match the current ones.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.data.SecretAwareInputSafety
import space.pritezo.app.ui.model.QuickCheckExactValueInput

object QuickCheckExactValueReducer {
    fun initial(checkInId: String, input: QuickCheckExactValueInput): QuickCheckExactValueInputState = QuickCheckExactValueInputState(
        checkInId = checkInId,
        opaqueInputId = input.opaqueInputId,
        label = input.label,
        inputKind = input.inputKind,
    )

    /**
     * Editing clears the stored retry key and any message, so a changed value no longer carries
     * the key from an unconfirmed attempt. Success also empties the value.
     */
    fun reduce(state: QuickCheckExactValueInputState, event: QuickCheckExactValueEvent): QuickCheckExactValueInputState = when (event) {
        is QuickCheckExactValueEvent.ValueChanged -> state.copy(
            value = event.value,
            retryIdempotencyKey = null,
            status = QuickCheckExactValueStatus.Editing,
            message = null,
        )
        QuickCheckExactValueEvent.SubmissionStarted -> state.copy(
            status = QuickCheckExactValueStatus.Submitting,
            message = null,
        )
        QuickCheckExactValueEvent.SubmissionSucceeded -> state.copy(
            value = "",
            retryIdempotencyKey = null,
            status = QuickCheckExactValueStatus.Submitted,
            message = null,
        )
        is QuickCheckExactValueEvent.RetryAvailable -> state.copy(
            retryIdempotencyKey = event.idempotencyKey,
            status = QuickCheckExactValueStatus.RetryAvailable,
            message = "That isn’t confirmed yet. Tap Continue to retry.",
        )
        is QuickCheckExactValueEvent.Rejected -> state.copy(
            retryIdempotencyKey = null,
            status = QuickCheckExactValueStatus.Error,
            message = event.message,
        )
    }

    fun prepareSubmission(state: QuickCheckExactValueInputState): QuickCheckExactValueSubmission {
        val value = state.value.trim()
        return when {
            value.isEmpty() -> QuickCheckExactValueSubmission.Rejected(
                reduce(state, QuickCheckExactValueEvent.Rejected("Enter the requested detail.")),
            )
            // Any hidden value found in the projection rejects the whole input, so it is neither
            // sent nor kept.
            SecretAwareInputSafety.projectWithNotice(value).hiddenValueCount > 0 -> QuickCheckExactValueSubmission.Rejected(
                reduce(
                    state,
                    QuickCheckExactValueEvent.Rejected(
                        "That looks like a password, token, or secret. " +
                            "For safety, it wasn’t sent or saved.",
                    ),
                ),
            )
            state.inputKind == "email" && !emailPattern.matches(value) -> QuickCheckExactValueSubmission.Rejected(
                reduce(state, QuickCheckExactValueEvent.Rejected("Enter a complete email address.")),
            )
            else -> QuickCheckExactValueSubmission.Ready(value)
        }
    }

    /**
     * A null current state never accepts, even when the session matches.
     */
    fun acceptsSubmissionOutcome(
        owner: QuickCheckExactValueSubmissionOwner,
        currentSessionId: String?,
        currentState: QuickCheckExactValueInputState?,
    ): Boolean = currentSessionId == owner.sessionId &&
        currentState != null &&
        currentState.checkInId == owner.checkInId &&
        currentState.opaqueInputId == owner.opaqueInputId

    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
}
