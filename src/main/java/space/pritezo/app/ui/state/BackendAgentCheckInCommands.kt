/*
 * Turns quick-check answers and MCP sign-in requests into per-check-in submission states stored in
 * checkInSubmissionsFlow, a map keyed by check-in id. Each path first moves the entry out of its
 * idle state, then calls the repository inside scope and writes the settled state back into the
 * same map. Answers for a check-in that has exact-value inputs are rejected locally and never
 * reach the repository. Every write builds a new map with plus instead of changing the old one.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.CheckInSubmissionOutcome
import space.pritezo.app.data.McpSignInLinkOutcome
import space.pritezo.app.ui.model.CheckInAnswer

internal abstract class BackendAgentCheckInCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentActionMessageCommands(dependencies) {
    override fun answerPendingInteraction(interactionId: String, answer: CheckInAnswer) {
        // A whitespace-only free-text answer returns before any state changes, for example "  "
        // trims to "" and stops here, while "hi " is sent as "hi". An option answer leaves
        // answerMessage null and passes through.
        val text = answer as? CheckInAnswer.FreeText
        val answerMessage = text?.message?.trim()
        if (answerMessage != null && answerMessage.isEmpty()) return
        // Returns with nothing changed when the reducer won't begin a submission from the current
        // state.
        val state = beginCheckInSubmission(interactionId) ?: return
        // When this check-in has any exact-value inputs, the answer goes nowhere and the user is
        // pointed to the field.
        val exactInputs = exactValueInputsFlow.value.values.filter { it.checkInId == interactionId }
        val option = answer as? CheckInAnswer.Option
        val selectedOptionId = option?.optionId
        if (exactInputs.isNotEmpty()) {
            // Each matching input is reduced with Rejected and written back under its
            // opaqueInputId, overwriting the old entries for those ids.
            exactValueInputsFlow.value = exactValueInputsFlow.value + exactInputs.associate { state ->
                state.opaqueInputId to QuickCheckExactValueReducer.reduce(
                    state,
                    QuickCheckExactValueEvent.Rejected("Use the field in this quick check so the detail goes to the right place."),
                )
            }
            // The submission entry began above, so it is settled as rejected here rather than left
            // in its begun state.
            rejectCheckInSubmission(
                interactionId,
                "Use the field in this quick check so the detail goes to the right place.",
            )
            return
        }
        // The begun state's retryIdempotencyKey is passed on, so a retry after RetryAvailable
        // reuses that key.
        submitOrdinaryCheckInAnswer(
            interactionId = interactionId,
            selectedOptionId = selectedOptionId,
            message = answerMessage,
            retryIdempotencyKey = state.retryIdempotencyKey,
        )
    }

    /**
     * Requests a sign-in link for an MCP server quick check owned by the latest
     * snapshot's session and hands it to [openSignInPage]. Does nothing when there
     * is no session, the check-in isn't owned by it, or it can't be submitted now.
     */
    override fun signInToMcpServer(interactionId: String, openSignInPage: (String) -> Boolean) {
        val targetSessionId = latestSnapshot?.session?.sessionId
        if (targetSessionId == null) return
        if (interactionId !in sessionOwnedCheckInIds) return
        // A missing entry starts from the initial state, so a first sign-in attempt needs no
        // earlier state.
        val state = checkInSubmissionsFlow.value[interactionId]
            ?: QuickCheckSubmissionReducer.initial(interactionId)
        if (!state.canSubmit) return
        // Marks Submitting and clears any old message before the request starts.
        checkInSubmissionsFlow.value = checkInSubmissionsFlow.value + (
            interactionId to state.copy(status = QuickCheckSubmissionStatus.Submitting, message = null)
            )
        scope.launch {
            val outcome = repository.requestMcpSignInLink(targetSessionId, interactionId)
            val settled = when (outcome) {
                is McpSignInLinkOutcome.Ready -> {
                    // Only a page that actually opened resets the control; otherwise offer a retry.
                    val launchedSafely = openSignInPage(outcome.url)
                    if (launchedSafely) {
                        QuickCheckSubmissionReducer.initial(interactionId)
                    } else {
                        mcpSignInRefusal(interactionId, "The browser couldn't open. Try again.")
                    }
                }
                McpSignInLinkOutcome.Expired ->
                    mcpSignInRefusal(interactionId, "This sign-in link ran out. Ask Buddy to start a new one.")
                McpSignInLinkOutcome.Unavailable ->
                    mcpSignInRefusal(
                        interactionId,
                        "The sign-in page couldn\u2019t open right now. Try again in a moment.",
                    )
                // AlreadyHandled is settled as a success, built from a fresh initial state.
                McpSignInLinkOutcome.AlreadyHandled ->
                    QuickCheckSubmissionReducer.reduce(
                        state = QuickCheckSubmissionReducer.initial(interactionId),
                        event = QuickCheckSubmissionEvent.SubmissionSucceeded,
                    )
            }
            // Drop the result if the check-in's entry disappeared in the meantime.
            if (checkInSubmissionsFlow.value.containsKey(interactionId)) {
                checkInSubmissionsFlow.value = checkInSubmissionsFlow.value + (interactionId to settled)
            }
        }
    }

    /**
     * Builds the rejected state from a fresh initial state, so nothing from the Submitting entry
     * carries over.
     */
    private fun mcpSignInRefusal(interactionId: String, message: String): QuickCheckSubmissionState =
        QuickCheckSubmissionReducer.reduce(
            state = QuickCheckSubmissionReducer.initial(interactionId),
            event = QuickCheckSubmissionEvent.Rejected(message),
        )

    /**
     * Starts from the initial state when there is no entry. It stores the begun state and returns
     * it, or returns null and leaves the map untouched when the reducer refuses.
     */
    protected fun beginCheckInSubmission(checkInId: String): QuickCheckSubmissionState? {
        val state = checkInSubmissionsFlow.value[checkInId]
            ?: QuickCheckSubmissionReducer.initial(checkInId)
        val begun = QuickCheckSubmissionReducer.begin(state) ?: return null
        checkInSubmissionsFlow.value = checkInSubmissionsFlow.value + (checkInId to begun)
        return begun
    }

    protected fun rejectCheckInSubmission(checkInId: String, message: String) {
        // With no entry nothing is written, so a rejection never creates an entry.
        val state = checkInSubmissionsFlow.value[checkInId] ?: return
        checkInSubmissionsFlow.value = checkInSubmissionsFlow.value + (
            checkInId to QuickCheckSubmissionReducer.reduce(
                state,
                QuickCheckSubmissionEvent.Rejected(message),
            )
            )
    }

    protected fun submitOrdinaryCheckInAnswer(
        interactionId: String,
        selectedOptionId: String?,
        message: String?,
        retryIdempotencyKey: String?,
    ) {
        // Snapshot and owned ids are read before launching, so the ownership check uses the
        // session as it was when the answer was given.
        val targetSnapshot = latestSnapshot
        val ownedCheckInIds = sessionOwnedCheckInIds
        val targetSessionId = targetSnapshot?.session?.sessionId
        scope.launch {
            // A missing session or an unowned check-in is rejected inside the coroutine, which
            // settles the begun entry instead of leaving it waiting.
            if (targetSnapshot == null || targetSessionId == null || interactionId !in ownedCheckInIds) {
                rejectCheckInSubmission(
                    interactionId,
                    "This quick check isn\u2019t available here. Refresh and try again.",
                )
                return@launch
            }
            val outcome = repository.answerSessionCheckIn(
                sessionId = targetSessionId,
                interactionId = interactionId,
                selectedOptionId = selectedOptionId,
                message = message,
                retryIdempotencyKey = retryIdempotencyKey,
            )
            applyCheckInSubmissionOutcome(interactionId, outcome)
        }
    }

    protected fun applyCheckInSubmissionOutcome(checkInId: String, outcome: CheckInSubmissionOutcome) {
        // An outcome arriving after the entry was removed is dropped. RetryAvailable passes the
        // outcome's idempotency key into the reducer event.
        val state = checkInSubmissionsFlow.value[checkInId] ?: return
        val event = when (outcome) {
            is CheckInSubmissionOutcome.Submitted -> QuickCheckSubmissionEvent.SubmissionSucceeded
            is CheckInSubmissionOutcome.RetryAvailable ->
                QuickCheckSubmissionEvent.RetryAvailable(outcome.idempotencyKey)
            CheckInSubmissionOutcome.Rejected ->
                QuickCheckSubmissionEvent.Rejected("That answer couldn\u2019t be applied. Please try again.")
        }
        checkInSubmissionsFlow.value = checkInSubmissionsFlow.value + (
            checkInId to QuickCheckSubmissionReducer.reduce(state, event)
        )
    }
}
