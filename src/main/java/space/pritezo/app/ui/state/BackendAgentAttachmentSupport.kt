/*
 * Turns conversation notice taps and attachment upload state changes into edits of the shown
 * conversation entries. A tap is routed by its action kind. Steering retries re-send an update to
 * a response in progress, and the pending ones are tracked in failedSteeringByRetryIdFlow by retry
 * id. Queued-send cancellation asks the repository to stop both a safe retry and a visual
 * attachment upload that share the same id. Each session keeps a queued-send presentation of local
 * entries plus a cancel notice, so it can be rebuilt when that session is shown. Resolving a
 * notice rewrites its text and clears its action, so it cannot be tapped again.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.SafeRetryCancellationOutcome
import space.pritezo.app.data.SteeringDeliveryOutcome
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.data.VisualAttachmentUploadState
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.SystemNoticeActionKind

internal open class BackendAgentAttachmentSupport(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentLocalConversationSupport(dependencies) {

    /**
     * The meaning of actionId depends on actionKind: it is a steering retry id or a queued-send
     * id. A retry id with no recorded retry is treated as stale, and its notice is resolved
     * without sending anything.
     */
    fun handleConversationNoticeAction(
        actionId: String,
        actionKind: SystemNoticeActionKind,
    ) {
        when (actionKind) {
            SystemNoticeActionKind.RetrySteering -> {
                val retry = failedSteeringByRetryIdFlow.value[actionId]
                if (retry == null) {
                    resolveSteeringNotice(
                        retryId = actionId,
                        message = "That response has already moved on, so this update was not sent.",
                    )
                } else {
                    retrySteering(retry)
                }
            }
            SystemNoticeActionKind.CancelQueuedSend -> cancelQueuedSend(actionId)
        }
    }

    private fun cancelQueuedSend(actionId: String) {
        // The safe-retry cancel runs at once on the caller's thread. The upload cancel is a
        // suspending call, so it runs inside the coroutine.
        val cancellation = repository.cancelPendingSafeRetry(actionId)
        scope.launch {
            val visualAttachmentCanceled = repository.cancelPendingVisualAttachmentUpload(actionId)
            // If neither a safe retry nor an upload was pending, nothing changes and the notice
            // keeps its Cancel action.
            if (cancellation == SafeRetryCancellationOutcome.NotPending && !visualAttachmentCanceled) return@launch
            val noticeMessage = when (cancellation) {
                SafeRetryCancellationOutcome.Canceled ->
                    "This won't be sent again. If Buddy already got it, he may still respond."
                SafeRetryCancellationOutcome.CanceledWhileSending ->
                    "This won't be retried. A send was already in progress, so Buddy may still get it."
                SafeRetryCancellationOutcome.AlreadyAccepted ->
                    "This message already reached Buddy."
                // This branch is reached only when the upload was canceled, because of the early
                // return above. For example, NotPending with visualAttachmentCanceled true gives
                // the "Canceled" text.
                SafeRetryCancellationOutcome.NotPending ->
                    "Canceled. That one won't be sent unless you try again."
            }
            // Stored presentations are updated before the visible list, so a session shown later
            // also gets the resolved notice.
            resolveQueuedSendPresentations(actionId, visualAttachmentCanceled, noticeMessage)
            // mapNotNull drops the user's message holding the attachment only when the upload was
            // actually canceled. The matching notice is resolved in place rather than removed.
            conversationEntries = conversationEntries.mapNotNull { entry ->
                when {
                    visualAttachmentCanceled &&
                        entry is ChatEntry.FromYou &&
                        entry.media.any { media -> media.attachmentId == actionId } -> null
                    entry is ChatEntry.SystemNotice && entry.actionId == actionId ->
                        entry.resolvedQueuedSendNotice(noticeMessage)
                    else -> entry
                }
            }
        }
    }

    /**
     * Walks every session's map, since the action id alone does not say which session owns the
     * queued send.
     */
    private fun resolveQueuedSendPresentations(
        actionId: String,
        removeLocalAttachment: Boolean,
        noticeMessage: String,
    ) {
        queuedSendPresentationsBySession.values.forEach { byId ->
            val presentation = byId[actionId] ?: return@forEach
            val localEntries = if (removeLocalAttachment) {
                presentation.localEntries.filterNot { entry ->
                    entry is ChatEntry.FromYou && entry.media.any { it.attachmentId == actionId }
                }
            } else {
                presentation.localEntries
            }
            // byId is the mutable per-session map, so the presentation is replaced in place.
            byId[actionId] = presentation.copy(
                localEntries = localEntries,
                notice = presentation.notice.resolvedQueuedSendNotice(noticeMessage),
            )
        }
    }

    // A resolved notice no longer offers an action.
    private fun ChatEntry.SystemNotice.resolvedQueuedSendNotice(message: String): ChatEntry.SystemNotice {
        return copy(
            text = message,
            actionLabel = null,
            actionId = null,
            actionKind = null,
            resolved = true,
        )
    }

    /**
     * A retry is valid only while the same request is still active for its session and that
     * session is the one in the latest snapshot. Otherwise it is dropped and its notice is
     * resolved as stale.
     */
    private fun retrySteering(retry: SteeringDeliveryOutcome.RetryAvailable) {
        val activeRequestId = liveContinuityStatusFor(retry.sessionId).activeRequestId
        val sessionStillCurrent = latestSnapshot?.session?.sessionId == retry.sessionId
        if (activeRequestId != retry.requestId || !sessionStillCurrent) {
            failedSteeringByRetryIdFlow.value = failedSteeringByRetryIdFlow.value - retry.retryId
            resolveSteeringNotice(
                retryId = retry.retryId,
                message = "That response has already moved on, so this update was not sent.",
            )
            return
        }
        // The send runs asynchronously, so the checks above may be out of date by the time the
        // outcome arrives.
        scope.launch {
            when (
                val outcome = repository.steerSessionMessage(
                    text = retry.text,
                    sessionId = retry.sessionId,
                    requestId = retry.requestId,
                    retryId = retry.retryId,
                )
            ) {
                SteeringDeliveryOutcome.Delivered -> {
                    failedSteeringByRetryIdFlow.value = failedSteeringByRetryIdFlow.value - retry.retryId
                    resolveSteeringNotice(
                        retryId = retry.retryId,
                        message = "Your update reached the response in progress.",
                    )
                }
                SteeringDeliveryOutcome.Failed -> {
                    failedSteeringByRetryIdFlow.value = failedSteeringByRetryIdFlow.value - retry.retryId
                    resolveSteeringNotice(
                        retryId = retry.retryId,
                        message = "That update could not reach the response in progress. It was not sent.",
                    )
                }
                is SteeringDeliveryOutcome.RetryAvailable -> {
                    // Swaps the old retry for the new one. For example, retrying "r1" that returns
                    // RetryAvailable "r2" removes r1 from the map, adds r2, and moves the notice's
                    // action id from r1 to r2, so the next tap finds r2. If the id comes back
                    // unchanged, only the map entry is refreshed.
                    failedSteeringByRetryIdFlow.value = failedSteeringByRetryIdFlow.value - retry.retryId + (outcome.retryId to outcome)
                    if (outcome.retryId != retry.retryId) {
                        replaceSteeringNoticeAction(
                            previousRetryId = retry.retryId,
                            nextRetryId = outcome.retryId,
                        )
                    }
                }
            }
        }
    }

    /**
     * Keeps the notice's text and label and changes only the id that the next tap will look up.
     */
    private fun replaceSteeringNoticeAction(
        previousRetryId: String,
        nextRetryId: String,
    ) {
        conversationEntries = conversationEntries.map { entry ->
            if (entry is ChatEntry.SystemNotice && entry.actionId == previousRetryId) {
                entry.copy(actionId = nextRetryId)
            } else {
                entry
            }
        }
    }

    /**
     * Matches only notices that still carry retryId. Resolved notices have a null action id, so a
     * second resolve with the same id changes nothing.
     */
    private fun resolveSteeringNotice(
        retryId: String,
        message: String,
    ) {
        conversationEntries = conversationEntries.map { entry ->
            if (entry is ChatEntry.SystemNotice && entry.actionId == retryId) {
                entry.copy(
                    text = message,
                    actionLabel = null,
                    actionId = null,
                    actionKind = null,
                    resolved = true,
                )
            } else {
                entry
            }
        }
    }

    /**
     * Uses the generic retry wording and adds no local entries, so any entries stored earlier for
     * this retry are kept.
     */
    protected fun appendQueuedSendNotice(
        retryId: String,
        sessionId: String?,
    ) {
        appendQueuedSendNotice(
            retryId = retryId,
            message = "Still trying to reach Buddy. This keeps retrying, or you can cancel.",
            sessionId = sessionId,
            localEntries = emptyList(),
        )
    }

    protected fun appendQueuedSendNotice(
        retryId: String,
        message: String,
        sessionId: String?,
        localEntries: List<ChatEntry> = emptyList(),
    ) {
        // Without a session id there is nowhere to store the presentation, so nothing is recorded
        // or shown.
        val pendingSessionId = sessionId ?: return
        val byRetryId = queuedSendPresentationsBySession.getOrPut(pendingSessionId) { mutableMapOf() }
        // An existing notice is reused so its id and text stay stable across repeated calls. The
        // message argument only takes effect the first time.
        val notice = byRetryId[retryId]?.notice ?: ChatEntry.SystemNotice(
            id = "queued_${nextPendingId("message")}",
            text = message,
            actionLabel = "Cancel",
            actionId = retryId,
            actionKind = SystemNoticeActionKind.CancelQueuedSend,
        )
        byRetryId[retryId] = QueuedSendPresentation(
            localEntries = if (localEntries.isNotEmpty()) localEntries else byRetryId[retryId]?.localEntries.orEmpty(),
            notice = notice,
        )
        // The presentation is always stored, but it is only published when its session is the one
        // on screen.
        if (pendingSessionId != currentConversationSessionId()) return
        // Removes the offline placeholder reply and any earlier copy of this notice, then appends
        // the local entries and the notice. distinctBy on class and id keeps the first occurrence,
        // so local entries already in the list stay where they were.
        val withoutReplacementPlaceholder = conversationEntries.filterNot { entry ->
            (
                entry is ChatEntry.FromBuddy &&
                    entry.text == "Your space can't be reached right now. It will refresh when the connection is back."
                ) || (entry is ChatEntry.SystemNotice && entry.actionId == retryId)
        }
        publishConversation(
            (withoutReplacementPlaceholder + localEntries + notice)
                .distinctBy { entry -> entry::class to entry.id },
        )
    }

    /**
     * Records for sessions other than the current one are ignored here.
     */
    protected fun applyVisualAttachmentUploadState(record: VisualAttachmentUploadRecord) {
        if (record.sessionId != currentConversationSessionId()) return
        when (record.state) {
            VisualAttachmentUploadState.Failed -> {
                applyFailedVisualAttachmentState(record)
            }
            // Once the upload is accepted, both the local preview and its queued-send notice are
            // removed.
            VisualAttachmentUploadState.AcceptedLocalCleanupPending -> {
                removeLocalAttachmentEntry(record.localUploadId)
                conversationEntries = conversationEntries.filterNot { entry ->
                    entry is ChatEntry.SystemNotice && entry.actionId == record.localUploadId
                }
            }
            VisualAttachmentUploadState.CleanupPending -> {
                // Cleanup after a user cancel just removes the preview. Any other cleanup is
                // handled as a failure. The recursion goes only one level, because the copy's
                // state is Failed.
                if (record.cancellationRequested) {
                    removeLocalAttachmentEntry(record.localUploadId)
                } else {
                    applyVisualAttachmentUploadState(record.copy(state = VisualAttachmentUploadState.Failed))
                }
            }
            // The wording follows attachmentKind, and any kind other than "video" or "image" is
            // called a file.
            VisualAttachmentUploadState.RetryWaiting -> {
                appendQueuedSendNotice(
                    retryId = record.localUploadId,
                    message = when (record.attachmentKind) {
                        "video" -> "Still trying to send this video to Buddy. This keeps retrying, or you can cancel."
                        "image" -> "Still trying to send this image to Buddy. This keeps retrying, or you can cancel."
                        else -> "Still trying to send this file to Buddy. This keeps retrying, or you can cancel."
                    },
                    sessionId = record.sessionId,
                )
            }
            VisualAttachmentUploadState.Canceled,
            VisualAttachmentUploadState.CancelRequested,
            -> removeLocalAttachmentEntry(record.localUploadId)
            // In-progress states leave the conversation unchanged.
            VisualAttachmentUploadState.Staged,
            VisualAttachmentUploadState.ReadyToUpload,
            VisualAttachmentUploadState.Uploading,
            VisualAttachmentUploadState.Uploaded,
            VisualAttachmentUploadState.MessagePending,
            VisualAttachmentUploadState.MessageSubmitting,
            -> Unit
        }
    }

    /**
     * Removes the local preview, then resolves the notice for this upload if one exists. Otherwise
     * it appends a new resolved notice, which has no action and so cannot be tapped.
     */
    protected fun applyFailedVisualAttachmentState(record: VisualAttachmentUploadRecord) {
        removeLocalAttachmentEntry(record.localUploadId)
        val entries = conversationEntries
        val noticeExists = entries.any { entry ->
            entry is ChatEntry.SystemNotice && entry.actionId == record.localUploadId
        }
        val updated = entries.map { entry ->
            if (entry is ChatEntry.SystemNotice && entry.actionId == record.localUploadId) {
                entry.copy(
                    text = "That attachment couldn't be sent. Please add it again when you're ready.",
                    actionLabel = null,
                    actionId = null,
                    actionKind = null,
                    resolved = true,
                )
            } else {
                entry
            }
        }
        conversationEntries = if (noticeExists) {
            updated
        } else {
            updated + ChatEntry.SystemNotice(
                id = "attachment_failed_${nextPendingId("message")}",
                text = "That attachment couldn't be sent. Please add it again when you're ready.",
                resolved = true,
            )
        }
    }

    /**
     * Only entries whose matching media has a local content path are removed. A message whose
     * media carries the same attachment id without a local path is kept.
     */
    protected fun removeLocalAttachmentEntry(localUploadId: String) {
        conversationEntries = conversationEntries.filterNot { entry ->
            entry is ChatEntry.FromYou && entry.media.any { media ->
                media.localContentPath != null && media.attachmentId == localUploadId
            }
        }
    }

}
