/*
 * Keeps exact-value check-in inputs in exactValueInputsFlow, keyed by opaque input id, and changes
 * them only through QuickCheckExactValueReducer. All inputs of one check-in are sent to the
 * repository together as a single batch. A submission runs in a fixed order: gather the
 * interaction's inputs, check session ownership, prepare each value, agree on one retry key, call
 * beginCheckInSubmission, then launch. The outcome is written back only if every owned input still
 * exists and the reducer accepts it for the current session. After that, the shared check-in
 * outcome handler runs.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.CheckInSubmissionOutcome
import space.pritezo.app.data.ExactValueCheckInAnswer
import space.pritezo.app.data.ExactValueCheckInSubmission

internal abstract class BackendAgentExactValueCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentCheckInCommands(dependencies) {
    override fun updateExactCheckInValue(
        checkInId: String,
        opaqueInputId: String,
        value: String,
    ) {
        val current = exactValueInputsFlow.value[opaqueInputId]
        // Edits for an unknown input id, or for an input stored under a different check-in, are
        // dropped, so a stale UI event cannot change another check-in's input.
        if (current == null || current.checkInId != checkInId) return
        exactValueInputsFlow.value += opaqueInputId to QuickCheckExactValueReducer.reduce(
            current,
            QuickCheckExactValueEvent.ValueChanged(value),
        )
    }

    override fun submitExactPendingInteractionValues(interactionId: String) {
        val currentInputs = exactValueInputsFlow.value.values
            .filter { it.checkInId == interactionId }
            .sortedBy { it.opaqueInputId }
        if (currentInputs.isEmpty()) return
        val authoritative = latestSnapshot
        // Without a snapshot or session ownership, each input is marked rejected on its own, and
        // rejectCheckInSubmission is called once for each input with the same message.
        if (authoritative == null || interactionId !in sessionOwnedCheckInIds) {
            currentInputs.forEach { current ->
                rejectUnownedExactCheckIn(current, interactionId, current.opaqueInputId)
            }
            return
        }
        val preparedInputs = currentInputs.map { current ->
            current to QuickCheckExactValueReducer.prepareSubmission(current)
        }
        val rejectedInputs = preparedInputs.mapNotNull { (current, preparedInput) ->
            (preparedInput as? QuickCheckExactValueSubmission.Rejected)?.let { rejected ->
                current.opaqueInputId to rejected.state
            }
        }
        if (rejectedInputs.isNotEmpty()) {
            // The rejected states replace the stored inputs. The first non-null message among them
            // becomes the check-in message, or a generic one if there is none.
            exactValueInputsFlow.value += rejectedInputs
            val message = rejectedInputs.firstNotNullOfOrNull { it.second.message }
                ?: "That didn’t send yet. Please try again."
            rejectCheckInSubmission(interactionId, message)
            return
        }
        // Owners record the session id from this moment, so a late outcome can be compared with
        // whatever session is current when it arrives.
        val owners = currentInputs.map { current ->
                QuickCheckExactValueSubmissionOwner(
                    sessionId = authoritative.session.sessionId,
                    checkInId = interactionId,
                    opaqueInputId = current.opaqueInputId,
                )
            }
        val answers = preparedInputs.map { (current, preparedInput) ->
            when (preparedInput) {
                is QuickCheckExactValueSubmission.Ready -> ExactValueCheckInAnswer(
                    opaqueInputId = current.opaqueInputId,
                    value = preparedInput.value,
                )
                is QuickCheckExactValueSubmission.Rejected ->
                    error("quick_check_rejected_input_reached_submission")
            }
        }
        // A retry is only safe when every input carries the same retry key, or none carries one.
        val existingDrafts = currentInputs.mapNotNull { it.retryIdempotencyKey }.distinct()
        // Keys [k, k] reuse k and [null, null] send with no key. Keys [k1, k2] give two distinct
        // drafts, and [k, null] is partial coverage. Both of those last cases reject without
        // sending.
        val partialDraftCoverage =
            existingDrafts.isNotEmpty() && currentInputs.any { it.retryIdempotencyKey == null }
        val retryIdempotencyKey = when {
            existingDrafts.size > 1 || partialDraftCoverage -> {
                rejectCheckInSubmission(interactionId, "That didn’t send yet. Please try again.")
                return
            }
            else -> existingDrafts.singleOrNull()
        }
        // A null from beginCheckInSubmission stops here, before any input is moved to the started
        // state.
        if (beginCheckInSubmission(interactionId) == null) return
        launchExactValueSubmission(
            currentInputs = currentInputs,
            answers = answers,
            owners = owners,
            retryIdempotencyKey = retryIdempotencyKey,
        )
    }

    protected fun rejectUnownedExactCheckIn(
        current: QuickCheckExactValueInputState,
        checkInId: String,
        opaqueInputId: String,
    ) {
        val message = "This quick check isn’t available here. Refresh and try again."
        // Only this one input is reduced to Rejected, and the same message also goes to the
        // check-in level.
        exactValueInputsFlow.value += opaqueInputId to QuickCheckExactValueReducer.reduce(
            current,
            QuickCheckExactValueEvent.Rejected(message),
        )
        rejectCheckInSubmission(checkInId, message)
    }

    protected fun launchExactValueSubmission(
        currentInputs: List<QuickCheckExactValueInputState>,
        answers: List<ExactValueCheckInAnswer>,
        owners: List<QuickCheckExactValueSubmissionOwner>,
        retryIdempotencyKey: String?,
    ) {
        // Every input is marked as started synchronously, before the coroutine runs. owners must
        // not be empty, because first() throws on an empty list.
        exactValueInputsFlow.value += currentInputs.associate { current ->
            current.opaqueInputId to QuickCheckExactValueReducer.reduce(
                current,
                QuickCheckExactValueEvent.SubmissionStarted,
            )
        }
        // All owners share one session and check-in id, so the first owner stands in for the whole
        // batch.
        val authoritative = owners.first()
        scope.launch {
            val outcome = repository.provideExactValueToSessionCheckIn(
                sessionId = authoritative.sessionId,
                checkInId = authoritative.checkInId,
                submission = ExactValueCheckInSubmission.Batch(answers),
                retryIdempotencyKey = retryIdempotencyKey,
            )
            applyExactValueSubmissionOutcome(
                owners = owners,
                outcome = outcome,
            )
        }
    }

    protected fun applyExactValueSubmissionOutcome(
        owners: List<QuickCheckExactValueSubmissionOwner>,
        outcome: CheckInSubmissionOutcome,
    ) {
        val authoritativeSessionId = latestSnapshot?.session?.sessionId
        val latestInputs = exactValueInputsFlow.value
        val ownedInputs = owners.mapNotNull { owner -> latestInputs[owner.opaqueInputId]?.let { owner to it } }
        // If any owned input has been removed in the meantime, the whole outcome is discarded and
        // the check-in handler is not called.
        if (ownedInputs.size != owners.size) return
        if (ownedInputs.any { (owner, input) ->
                !QuickCheckExactValueReducer.acceptsSubmissionOutcome(
                    owner = owner,
                    currentSessionId = authoritativeSessionId,
                    currentState = input,
                )
            }
        ) {
            return
        }
        val event = outcome.toExactValueSubmissionEvent()
        // The reduced inputs are merged over the map read at the start of this method.
        exactValueInputsFlow.value = latestInputs + ownedInputs.associate { (owner, input) ->
            owner.opaqueInputId to QuickCheckExactValueReducer.reduce(input, event)
        }
        applyCheckInSubmissionOutcome(owners.first().checkInId, outcome)
    }

    protected fun CheckInSubmissionOutcome.toExactValueSubmissionEvent(): QuickCheckExactValueEvent =
        when (this) {
            is CheckInSubmissionOutcome.Submitted -> QuickCheckExactValueEvent.SubmissionSucceeded
            is CheckInSubmissionOutcome.RetryAvailable -> QuickCheckExactValueEvent.RetryAvailable(
                idempotencyKey = idempotencyKey,
            )
            // A Rejected outcome carries no message, so the generic retry text is used.
            CheckInSubmissionOutcome.Rejected ->
                QuickCheckExactValueEvent.Rejected("That didn’t send yet. Please try again.")
        }

}
