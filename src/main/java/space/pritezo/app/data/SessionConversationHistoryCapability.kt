/*
 * Sends user text to agent sessions and pages in older conversation history, updating the shared
 * `mutableState` screen state and `pagination` tracker inherited from the base class. Every public
 * send variant funnels into the protected `sendSessionMessage`, which redacts secrets, stages
 * hidden values, posts with an idempotency key and, on success, hands off to
 * `presentAcceptedSessionMessage` to record, notify and reload. On failure, a queue-intent message
 * that is safe to retry is saved as a draft and enqueued, while a steer-intent message instead
 * yields a retry offer reusing the same key. Earlier-history loading is a begin/apply-or-finish
 * pair on `pagination`, so every begun load is closed exactly once.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import space.pritezo.app.api.ListSessionMessagesResponseDto
import space.pritezo.app.api.SendSessionMessageRequestDto
import space.pritezo.app.api.SendSessionMessageResponseDto

/**
 * Abstract layer that adds conversation sending and history paging on top of check-in actions; it
 * relies on the base class for the API, stores, state and session selection.
 */
abstract class SessionConversationHistoryCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionCheckInActionCapability(dependencies) {
    /**
     * Queue-intent send to whatever session `selectedSessionId(null)` resolves; returns the
     * enqueued retry item only when the send failed and was queued, otherwise null.
     */
    suspend fun sendSessionMessage(
        text: String,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SafeRetryItem? = sendSessionMessage(
        text = text,
        sessionId = null,
        relatedActionId = null,
        deliveryIntent = ConversationMessageDeliveryIntent.Queue,
        steerRequestId = null,
        onAccepted = onAccepted,
    ).queuedRetry()

    /**
     * Only a `Queued` outcome yields a non-null result here; with Steer intent a `SteeringFailed`
     * retry offer is collapsed to null, so steering callers wanting that offer use
     * `steerSessionMessage`.
     */
    suspend fun sendSessionMessage(
        text: String,
        sessionId: String?,
        deliveryIntent: ConversationMessageDeliveryIntent,
        steerRequestId: String?,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SafeRetryItem? = sendSessionMessage(
        text = text,
        sessionId = sessionId,
        relatedActionId = null,
        deliveryIntent = deliveryIntent,
        steerRequestId = steerRequestId,
        onAccepted = onAccepted,
    ).queuedRetry()

    /**
     * Sends a redacted steering prompt to an exact target session with a caller-supplied
     * request id.
     *
     * Steering never enters the retry queue; failures are reported through
     * [SteeringDeliveryOutcome].
     */
    suspend fun steerSessionMessage(
        text: String,
        sessionId: String,
        requestId: String,
        retryId: String? = null,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SteeringDeliveryOutcome {
        // Passing `retryId` as the idempotency key lets a retry of a `RetryAvailable` outcome
        // reuse its earlier key; `Queued` arises only for Queue intent, so its branch throws if
        // ever reached with Steer.
        return when (
            val outcome = sendSessionMessage(
                text = text,
                sessionId = sessionId,
                relatedActionId = null,
                deliveryIntent = ConversationMessageDeliveryIntent.Steer,
                steerRequestId = requestId,
                idempotencyKeyOverride = retryId,
                onAccepted = onAccepted,
            )
        ) {
            SessionMessageDeliveryOutcome.Delivered -> SteeringDeliveryOutcome.Delivered
            SessionMessageDeliveryOutcome.Failed -> SteeringDeliveryOutcome.Failed
            is SessionMessageDeliveryOutcome.SteeringFailed -> outcome.retry
            is SessionMessageDeliveryOutcome.Queued -> error("steering_must_not_enter_retry_queue")
        }
    }

    /**
     * Loads one page of older messages for the selected session; quietly does nothing when there
     * is no snapshot, the session is not selected or `beginEarlierLoad` returns null.
     */
    suspend fun loadEarlierMessages() {
        val initialSnapshot = currentSnapshot() ?: return
        val sessionId = initialSnapshot.session.sessionId
        if (!isSelectedSession(sessionId)) return
        val request = pagination.beginEarlierLoad(sessionId) ?: return

        // `applied` means the page was handed to `applyEarlierMessagePage`, which closes the load
        // itself; `finally` closes it only for the other paths.
        var applied = false
        var failed = false
        try {
            val page = api.listSessionMessages(
                sessionId = sessionId,
                limit = 50,
                before = request.before,
            )
            // Marked applied even if the page is rejected there, because that method already calls
            // `finishEarlierLoad` on rejection.
            applyEarlierMessagePage(page, request)
            applied = true
        } catch (exception: CancellationException) {
            // Cancellation propagates; `finally` still closes the load with `failed = false`.
            throw exception
        } catch (_: Exception) {
            failed = true
        } finally {
            // Exactly one finish per begun load: failures report `failed = true`, cancellation
            // reports false.
            if (!applied) pagination.finishEarlierLoad(request, failed = failed)
        }
    }

    /**
     * Merges a page of earlier messages into the current snapshot when it still belongs to the
     * requested session and the pagination accepts the page; otherwise ends the earlier load.
     */
    protected fun applyEarlierMessagePage(
        page: ListSessionMessagesResponseDto,
        request: ConversationPagination.EarlierLoad,
    ) {
        // The snapshot is re-read because the selected session may have changed while the fetch
        // was suspended.
        val latest = currentSnapshot()
        val latestId = latest?.session?.sessionId
        // `pagination.applyEarlierPage` is consulted only when the session still matches, so a
        // stale page never advances the cursor.
        if (latestId == request.sessionId &&
            pagination.applyEarlierPage(request, page.olderCursor)
        ) {
            val earlier = page.messages.map { it.toDomain() }
            // `latest!!` cannot fail here: `latestId` equals the non-null `request.sessionId`, so
            // `latest` is non-null; older messages go first into `mergeMessages`.
            val merged = latest!!.copy(messages = mergeMessages(earlier, latest.messages))
            mutableState.value = stateForSnapshot(merged)
            // The cache is refreshed with the new `olderCursor` so a reopened session continues
            // paging from the same point.
            cacheLoadedSessionContext(
                sessionId = request.sessionId,
                snapshot = merged,
                olderCursor = page.olderCursor,
                canonicalMessageIds = null,
            )
            return
        }
        // Rejected or stale pages still end the load, as a non-failure.
        pagination.finishEarlierLoad(request, failed = false)
    }

    /**
     * Queue-intent send tied to an action via `relatedActionId`, aimed at an explicit session.
     */
    suspend fun sendContextualSessionMessage(
        text: String,
        sessionId: String,
        relatedActionId: String,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SafeRetryItem? = sendSessionMessage(
        text = text,
        sessionId = sessionId,
        relatedActionId = relatedActionId,
        deliveryIntent = ConversationMessageDeliveryIntent.Queue,
        steerRequestId = null,
        onAccepted = onAccepted,
    ).queuedRetry()

    protected suspend fun sendSessionMessage(
        text: String,
        sessionId: String?,
        relatedActionId: String?,
        deliveryIntent: ConversationMessageDeliveryIntent,
        steerRequestId: String?,
        idempotencyKeyOverride: String? = null,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): SessionMessageDeliveryOutcome {
        // Captured before the Loading state replaces it, so the fallback presentation can rebuild
        // from it.
        val previousSnapshot = currentSnapshot()
        // A null `sessionId` targets the selected session, so it also shows Loading; sends to
        // other sessions leave the screen alone.
        if (sessionId == null || isSelectedSession(sessionId)) {
            mutableState.value = AgentSessionScreenState.Loading
        }
        // Only `safeText` goes to the server; hidden values travel separately as staged, encrypted
        // entries.
        val projection = SecretAwareInputSafety.projectWithNotice(text)
        val safeText = projection.safeText
        val key = idempotencyKeyOverride ?: idempotencyKeys.nextMessageKey()
        // Stays null if staging or session resolution throws, so the catch falls back to the
        // caller's `sessionId`.
        var resolvedSessionIdForRetry: String? = null
        try {
            val staged = SecretCustodyClientEncryption.stage(
                hiddenValues = projection.hiddenValues,
                cryptography = secretCustodyClientCryptography,
            )
            val targetSessionId = selectedSessionId(sessionId)
            resolvedSessionIdForRetry = targetSessionId
            val response = api.sendSessionMessage(
                request = SendSessionMessageRequestDto(
                    sessionId = targetSessionId,
                    text = safeText,
                    deliveryIntent = deliveryIntent.wireValue,
                    steerRequestId = steerRequestId.takeIf {
                        deliveryIntent == ConversationMessageDeliveryIntent.Steer
                    },
                    secretIngressNotice = SecretAwareInputSafety.ingressNotice(
                        hiddenValueCount = projection.hiddenValueCount,
                        hadSanitizedFragments = staged.isNotEmpty(),
                    ),
                    relatedActionId = relatedActionId,
                    hiddenValues = staged.map { it.dto }.takeIf { it.isNotEmpty() },
                ),
                idempotencyKey = key,
            )
            // A response owned by another session is turned into an error and handled like any
            // failed send, keeping the same idempotency key for a queued retry.
            if (
                response.session.sessionId != targetSessionId ||
                response.message.sessionId != targetSessionId
            ) {
                error("accepted_message_owner_mismatch")
            }
            // Client shares are stored only after the owner check, keyed by the server's message
            // id and each value's ordinal.
            staged.forEach {
                secretShareStore.put(
                    messageId = response.message.messageId,
                    ordinal = it.dto.ordinal,
                    shareB64 = it.shareB64,
                )
            }
            val acceptedMessage = response.message.toDomain()
            return presentAcceptedSessionMessage(
                sessionId = targetSessionId,
                response = response,
                acceptedMessage = acceptedMessage,
                previousSnapshot = previousSnapshot,
                onAccepted = onAccepted,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // A Queue-intent error deemed safe to retry is persisted twice: as a draft holding the
            // redacted text and as a retry item carrying the same key.
            val error = exception.toApiError(errorMapper)
            if (deliveryIntent == ConversationMessageDeliveryIntent.Queue && error.isSafeToRetry()) {
                val accountId = effectiveAccountId()
                draftStore.saveDraft(
                    TaskDraft(
                        accountId = accountId,
                        userText = safeText,
                        idempotencyKey = key,
                    ),
                )
                val item = enqueueSafeRetry(
                    SafeRetryItem(
                        accountId = accountId,
                        kind = SafeRetryKind.SendSessionMessage,
                        idempotencyKey = key,
                        userText = safeText,
                        secretIngressHiddenValueCount = projection.hiddenValueCount,
                        sessionId = resolvedSessionIdForRetry ?: sessionId ?: currentSessionId(),
                        relatedActionId = relatedActionId,
                    ),
                )
                val failedSessionId = resolvedSessionIdForRetry ?: sessionId
                // Error state is shown only when the failure belongs to the selected session or to
                // no explicit session.
                if (failedSessionId == null || isSelectedSession(failedSessionId)) {
                    mutableState.value = error.toAgentSessionScreenState()
                }
                return SessionMessageDeliveryOutcome.Queued(item)
            }
            val failedSessionId = resolvedSessionIdForRetry ?: sessionId
            if (failedSessionId == null || isSelectedSession(failedSessionId)) {
                mutableState.value = error.toAgentSessionScreenState()
            }
            // Unsafe errors end as `Failed` for both intents; a safe error only offers a retry
            // when the intent is Steer with a request id and a session id is known.
            if (!error.isSafeToRetry()) return SessionMessageDeliveryOutcome.Failed
            val retryableSteeringRequestId = steerRequestId
                ?.takeIf { deliveryIntent == ConversationMessageDeliveryIntent.Steer }
                ?: return SessionMessageDeliveryOutcome.Failed
            val retrySessionId = resolvedSessionIdForRetry ?: sessionId ?: return SessionMessageDeliveryOutcome.Failed
            // The retry offer keeps the original `text`, not the redacted one, and the used key as
            // `retryId`, so passing it back to `steerSessionMessage` re-sends under the same
            // idempotency key.
            return SessionMessageDeliveryOutcome.SteeringFailed(
                SteeringDeliveryOutcome.RetryAvailable(
                    retryId = key,
                    requestId = retryableSteeringRequestId,
                    text = text,
                    sessionId = retrySessionId,
                ),
            )
        }
    }

    /**
     * Records the accepted message, notifies the caller and reloads the session state. When the
     * reload fails, the accepted message is presented locally for the selected session.
     */
    private suspend fun presentAcceptedSessionMessage(
        sessionId: String,
        response: SendSessionMessageResponseDto,
        acceptedMessage: BuddyMessageModel,
        previousSnapshot: SessionSnapshot?,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SessionMessageDeliveryOutcome {
        // The receipt is recorded before anything can fail, so a later reload error still leaves
        // the acceptance tracked.
        recordAcceptedMessageReceipt(sessionId, acceptedMessage)
        try {
            // Callback exceptions are swallowed so a faulty callback cannot turn a delivered
            // message into a failure.
            onAccepted(
                AcceptedMessageReference(
                    sessionId = sessionId,
                    messageId = acceptedMessage.messageId,
                    turnId = acceptedMessage.turnId,
                ),
            )
        } catch (_: Exception) {
        }
        try {
            mutableState.value = loadState(sessionId)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // If the reload fails, the accepted message is shown locally only for the selected
            // session; errors there are also swallowed.
            if (isSelectedSession(sessionId)) {
                try {
                    presentAcceptedMessageFallback(
                        sessionId,
                        response,
                        acceptedMessage,
                        previousSnapshot,
                    )
                } catch (_: Exception) {
                }
            }
        }
        // Delivered is returned whatever happened during reload or fallback, since the server
        // already accepted the message.
        return SessionMessageDeliveryOutcome.Delivered
    }

    /**
     * Maps any non-queued outcome to null for the public wrappers.
     */
    private fun SessionMessageDeliveryOutcome.queuedRetry(): SafeRetryItem? =
        (this as? SessionMessageDeliveryOutcome.Queued)?.item
}
