/*
 * Sends a session's check-in answers, connection completions, exact values, feedback and stop
 * requests to the api, and applies each accepted check-in response to local state through
 * applySessionCheckInMutation. Idempotency keys come from idempotencyKeys unless the caller passes
 * back a retry key, and a transient failure returns RetryAvailable carrying that key so the same
 * attempt can be resent. A check-in answer is built once per session, interaction and key, then
 * cached in pendingCheckInAnswers until the server accepts it or it fails permanently.
 * CancellationException is always rethrown, so coroutine cancellation is never reported as a
 * failed submission.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ResolveConnectedAccountRequirementRequestDto
import space.pritezo.app.api.RespondToCheckInRequestDto
import space.pritezo.app.api.StopTaskRequestDto
import space.pritezo.app.api.TaskClientContextDto
import space.pritezo.app.api.dto.SubmitMessageFeedbackRequestDto

abstract class SessionCheckInActionCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionRetryResultCapability(dependencies) {
    // Prepared answers are kept per identity so a retry resends the same request.
    private val pendingCheckInAnswers = mutableMapOf<CheckInAnswerIdentity, RespondToCheckInRequestDto>()

    /**
     * Each call draws a fresh key and has no catch, so api failures propagate to the caller; the
     * result is whatever applySessionCheckInMutation returns.
     */
    suspend fun resolveConnectedAccountRequirement(
        sessionId: String,
        resolutionReference: String,
    ): Boolean = applySessionCheckInMutation(
        sessionId,
        api.resolveConnectedAccountRequirement(
            sessionId = sessionId,
            request = ResolveConnectedAccountRequirementRequestDto(resolutionReference),
            idempotencyKey = idempotencyKeys.nextCheckInKey(),
        ),
    )

    suspend fun completeConnectionInteraction(
        sessionId: String,
        interactionId: String,
        retryIdempotencyKey: String? = null,
    ): CheckInSubmissionOutcome {
        // Reusing the key from an earlier RetryAvailable lets the server treat the resend as the
        // same request.
        val idempotencyKey = retryIdempotencyKey ?: idempotencyKeys.nextCheckInKey()
        return try {
            val response = api.completeConnectionInteraction(sessionId, interactionId, idempotencyKey)
            applySessionCheckInMutation(sessionId, response)
            CheckInSubmissionOutcome.Submitted(response)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            val error = cause.toApiError(errorMapper)
            // With no else branch, this when must cover every ApiError subtype; only network and
            // temporary failures offer a retry, and everything else is Rejected.
            when (error) {
                is ApiError.NetworkFailure, is ApiError.TemporaryFailure -> {
                    CheckInSubmissionOutcome.RetryAvailable(idempotencyKey)
                }
                is ApiError.AuthRequired,
                is ApiError.LimitReached,
                is ApiError.MalformedResponse,
                is ApiError.NotFound,
                is ApiError.ServerRejected,
                is ApiError.StaleOrConflict,
                is ApiError.Unexpected,
                is ApiError.UpgradeRequired,
                is ApiError.ValidationRejected,
                -> CheckInSubmissionOutcome.Rejected
            }
        }
    }

    suspend fun requestMcpSignInLink(
        sessionId: String,
        interactionId: String,
    ): McpSignInLinkOutcome {
        // Any failure other than cancellation becomes Unavailable, so callers never see the error
        // detail.
        return try {
            val response = api.requestMcpSignInLink(sessionId, interactionId)
            response.toMcpSignInLinkOutcome()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            McpSignInLinkOutcome.Unavailable
        }
    }

    suspend fun answerSessionCheckIn(
        sessionId: String,
        interactionId: String,
        selectedOptionId: String?,
        message: String?,
        retryIdempotencyKey: String? = null,
    ): CheckInSubmissionOutcome {
        val idempotencyKey = retryIdempotencyKey ?: idempotencyKeys.nextCheckInKey()
        // The key is part of the identity, so a new attempt without a retry key never reuses a
        // request cached by an earlier attempt.
        val identity = CheckInAnswerIdentity(
            sessionId = sessionId,
            interactionId = interactionId,
            idempotencyKey = idempotencyKey,
        )
        return try {
            // On a retry with the same key, the cached request is resent unchanged, so hidden
            // values are not staged again and no second set of shares is stored.
            val request = pendingCheckInAnswers.getOrPut(identity) {
                prepareCheckInAnswer(identity, selectedOptionId, message)
            }
            val response = api.respondToSessionCheckIn(
                sessionId = sessionId,
                checkInId = interactionId,
                request = request,
                idempotencyKey = idempotencyKey,
            )
            // The cached request is dropped as soon as the server has answered.
            pendingCheckInAnswers.remove(identity)
            applySessionCheckInMutation(sessionId, response)
            CheckInSubmissionOutcome.Submitted(response)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            val error = cause.toApiError(errorMapper)
            // The cached request stays in place here, so the retry that uses the returned key
            // resends identical content.
            if (error.isSafeToRetry()) {
                CheckInSubmissionOutcome.RetryAvailable(idempotencyKey)
            } else {
                // A permanent failure clears the cache, since no retry with this key will follow.
                pendingCheckInAnswers.remove(identity)
                CheckInSubmissionOutcome.Rejected
            }
        }
    }

    private fun prepareCheckInAnswer(
        identity: CheckInAnswerIdentity,
        selectedOptionId: String?,
        message: String?,
    ): RespondToCheckInRequestDto {
        // The projection holds the text that is safe to send, and any hidden values are split out
        // of the message.
        val projection = message?.let { SecretAwareInputSafety.projectWithNotice(it) }
        // Staging happens only for a free-text answer; for example, selectedOptionId "opt1" with a
        // message sends just the safe text, and hiddenValues stays null.
        val staged = if (selectedOptionId == null && projection != null) {
            SecretCustodyClientEncryption.stage(
                projection.hiddenValues,
                secretCustodyClientCryptography,
            )
        } else {
            emptyList()
        }
        val request = RespondToCheckInRequestDto(
            checkInId = identity.interactionId,
            message = projection?.safeText,
            selectedOptionId = selectedOptionId,
            clientContext = TaskClientContextDto(idempotencyKey = identity.idempotencyKey),
            hiddenValues = staged.map(StagedHiddenValue::dto).takeIf { it.isNotEmpty() },
        )
        // Shares are stored under a key tied to this answer attempt.
        val shareLookup = "check_in_answer:${identity.interactionId}:${identity.idempotencyKey}"
        // One share is stored per staged value, keyed by its ordinal under, for example,
        // "check_in_answer:i1:k1" for interaction i1 and key k1.
        staged.forEach { staged ->
            secretShareStore.put(shareLookup, staged.dto.ordinal, staged.shareB64)
        }
        return request
    }

    suspend fun autoAnswerSecretShareReleases(snapshot: SessionSnapshot) {
        secretShareReleaseAutoAnswer.autoAnswer(snapshot)
    }

    /**
     * Consent is always sent as confirmed, and any non-cancellation failure yields false instead
     * of throwing.
     */
    suspend fun submitMessageFeedback(
        sessionId: String,
        messageId: String,
        verdict: String,
        note: String?,
    ): Boolean = try {
        api.submitMessageFeedback(
            sessionId = sessionId,
            messageId = messageId,
            request = SubmitMessageFeedbackRequestDto(verdict = verdict, note = note, consentConfirmed = true),
        ).recorded
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        false
    }

    suspend fun provideExactValueToSessionCheckIn(
        sessionId: String,
        checkInId: String,
        submission: ExactValueCheckInSubmission,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        val outcome = exactValueCheckInSubmission.submitSession(
            sessionId = sessionId,
            checkInId = checkInId,
            submission = submission,
            retryIdempotencyKey = retryIdempotencyKey,
        )
        // Only a Submitted outcome with a non-null response changes local session state; other
        // outcomes are returned untouched.
        if (outcome is CheckInSubmissionOutcome.Submitted) {
            outcome.response?.let { applySessionCheckInMutation(sessionId, it) }
        }
        return outcome
    }

    suspend fun stopSessionAction(actionId: String) {
        // The session is read before the screen switches to Loading, so a failure can be
        // attributed to the session the stop was issued from.
        val sessionId = selectedSessionId()
        mutableState.value = AgentSessionScreenState.Loading
        val idempotencyKey = idempotencyKeys.nextStopActionKey()
        try {
            api.stopSessionAction(
                actionId = actionId,
                request = StopTaskRequestDto(
                    sessionId = sessionId,
                    reason = "user_requested",
                    clientContext = TaskClientContextDto(idempotencyKey = idempotencyKey),
                ),
            )
            // On success the whole session is reloaded rather than patched from the response.
            mutableState.value = loadSession()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            val error = cause.toApiError(errorMapper)
            // Only retry-safe errors are queued, under the same key, so a later replay cannot stop
            // the action twice.
            if (error.isSafeToRetry()) {
                enqueueSafeRetry(
                    SafeRetryItem(
                        accountId = effectiveAccountId(),
                        kind = SafeRetryKind.StopSessionAction,
                        idempotencyKey = idempotencyKey,
                        sessionId = sessionId,
                        taskId = actionId,
                    ),
                )
            }
            // The error screen is shown only if the user is still on that session, so switching
            // away during the call is not overwritten.
            if (isSelectedSession(sessionId)) {
                mutableState.value = error.toAgentSessionScreenState()
            }
        }
    }

    /**
     * Equality covers all three fields, which is what pendingCheckInAnswers keys on.
     */
    private data class CheckInAnswerIdentity(
        val sessionId: String,
        val interactionId: String,
        val idempotencyKey: String,
    )

}
