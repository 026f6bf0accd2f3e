/*
 * Keeps the on-screen conversation in step with what the backend has accepted. It appends local
 * user messages, system notices and steering retry prompts, and tracks pending local handoffs that
 * cover entries sent but not yet confirmed. A handoff is opened by beginLocalHandoff and gets its
 * session and canonical ids from markLocalHandoffAccepted. It is then dropped by
 * finishLocalHandoff if it was never accepted, or by the two retire methods once live status or a
 * snapshot shows its turn running or settled. Presentation changes go through publishConversation,
 * which writes to conversationFlow.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.MutableStateFlow
import space.pritezo.app.data.AcceptedMessageReference
import space.pritezo.app.data.AgentSessionScreenState
import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.SecretAwareInputSafety
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.data.SteeringDeliveryOutcome
import space.pritezo.app.ui.conversation.reuseStableConversationEntries
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.SystemNoticeActionKind

internal open class BackendAgentLocalConversationSupport(dependencies: BackendAgentExperienceDependencies) :
  BackendAgentProjectionSupport(dependencies) {
  /**
   * Failed steering deliveries keyed by retryId, which the retry notice also carries as its
   * actionId so the Retry action can find its payload. Adding the same retryId again replaces the
   * earlier entry.
   */
  protected val failedSteeringByRetryIdFlow = MutableStateFlow<Map<String, SteeringDeliveryOutcome.RetryAvailable>>(
    emptyMap(),
  )

  protected fun applySystemMessage(message: String) {
    val current = conversationEntries
    // The offline notice is suppressed while a queued send can still be cancelled.
    val hasOfflineNotice = message == "Your space can't be reached right now. It will refresh when the connection is back." &&
      current.hasUnresolvedQueuedSendNotice()
    // Only the last entry is checked, so repeated calls with the same text add one notice. An
    // identical notice further back does not block a new one.
    val duplicateNotice = current.lastOrNull().let { it is ChatEntry.SystemNotice && it.text == message }
    if (message.isNotBlank() && !hasOfflineNotice && !duplicateNotice) {
      conversationEntries = current + ChatEntry.SystemNotice(id = "system_${nextPendingId("message")}", text = message)
    }
  }

  /**
   * Returns the new entry id, or null with nothing appended when the text is blank. The id can be
   * passed to beginLocalHandoff as ownerMessageId.
   */
  protected fun appendLocalUserMessage(message: String, media: List<ThreadMediaAttachment> = emptyList()): String? {
    if (message.isBlank()) return null
    val entryId = "local_${nextPendingId("message")}"
    conversationEntries = conversationEntries + ChatEntry.FromYou(id = entryId, text = message, timeLabel = "Now", media = media)
    return entryId
  }

  protected fun appendLocalSecretIngressNotice(projection: SecretAwareInputSafety.Projection) {
    // A null notice from ingressNotice leaves the conversation unchanged.
    val notice = SecretAwareInputSafety.ingressNotice(projection) ?: return
    conversationEntries = conversationEntries + ChatEntry.SystemNotice(
      id = "secret_notice_local_${nextPendingId("message")}",
      text = notice.message,
    )
  }

  protected fun appendSteeringRetryNotice(retry: SteeringDeliveryOutcome.RetryAvailable) {
    failedSteeringByRetryIdFlow.value = failedSteeringByRetryIdFlow.value + (retry.retryId to retry)
    conversationEntries = conversationEntries + ChatEntry.SystemNotice(
      id = "steer_${nextPendingId("message")}",
      text = "That update did not reach the response in progress. You can retry it while that same response is still active.",
      actionLabel = "Retry",
      actionId = retry.retryId,
      actionKind = SystemNoticeActionKind.RetrySteering,
    )
  }

  /**
   * localEntries runs from the owner message to the end of the list, e.g. entries [a, b, c] with
   * owner b give [b, c]. A null owner, or an owner id not present, gives an empty list because
   * dropWhile drops everything.
   */
  protected fun beginLocalHandoff(ownerMessageId: String?, sessionId: String? = currentConversationSessionId()): PendingLocalHandoff {
    val localEntries = ownerMessageId
      ?.let { messageId -> conversationEntries.dropWhile { entry -> entry.id != messageId } }
      ?: emptyList()
    val handoff = PendingLocalHandoff(
      id = nextPendingId("handoff"),
      sessionId = sessionId,
      ownerMessageId = ownerMessageId,
      localEntries = localEntries,
    )
    // Added before counting pending handoffs, so the new one sets awaitingLocalHandoff when its
    // sessionId matches the current session.
    pendingLocalHandoffs += handoff
    val continuityStatus = currentLiveContinuityStatus()
    val hasPendingHandoff = pendingLocalHandoffsForCurrentSession().isNotEmpty()
    val currentActivity = latestSnapshot?.session?.currentActivity
    publishConversation(
      next = conversationEntries.withLiveRecoveryPresentation(
        status = continuityStatus,
        awaitingLocalHandoff = hasPendingHandoff,
        sessionActivity = currentActivity,
        conversationOwnerId = currentConversationSessionId(),
        localHandoffOwnerId = currentLocalHandoffOwnerId(),
      ),
    )
    return handoff
  }

  protected fun markLocalHandoffAccepted(
    handoff: PendingLocalHandoff,
    acceptedMessage: AcceptedMessageReference,
  ) {
    // Unknown handoffs are ignored, as are handoffs already bound to another session. A handoff
    // with a null sessionId adopts the accepted message's session.
    val index = pendingLocalHandoffs.indexOfFirst { it.id == handoff.id }
    if (index >= 0) {
      val current = pendingLocalHandoffs[index]
      if (current.sessionId != null && current.sessionId != acceptedMessage.sessionId) return
      pendingLocalHandoffs[index] = current.copy(
        sessionId = acceptedMessage.sessionId,
        canonicalMessageId = acceptedMessage.messageId,
        canonicalTurnId = acceptedMessage.turnId,
      )
      // Checked right away because the live status may already report this turn as active or
      // completed.
      retireAcceptedLocalHandoffsForLiveStatuses(repository.liveContinuityStatuses.value)
    }
  }

  protected fun finishLocalHandoff(handoff: PendingLocalHandoff) {
    val current = pendingLocalHandoffs.firstOrNull { it.id == handoff.id }
    // Accepted handoffs (canonicalMessageId set) are kept so the retire methods can drop them
    // later. For an unknown handoff, current is null, so the check is true but removeAll finds
    // nothing to remove.
    val shouldRemoveHandoff = current?.canonicalMessageId == null
    if (shouldRemoveHandoff) {
      pendingLocalHandoffs.removeAll { it.id == handoff.id }
    }
    val continuityStatus = currentLiveContinuityStatus()
    val hasPendingHandoff = pendingLocalHandoffsForCurrentSession().isNotEmpty()
    val currentActivity = latestSnapshot?.session?.currentActivity
    publishConversation(
      next = conversationEntries.withLiveRecoveryPresentation(
        status = continuityStatus,
        awaitingLocalHandoff = hasPendingHandoff,
        sessionActivity = currentActivity,
        conversationOwnerId = currentConversationSessionId(),
        localHandoffOwnerId = currentLocalHandoffOwnerId(),
      ),
    )
  }

  protected fun pendingLocalHandoffsFor(sessionId: String?): List<PendingLocalHandoff> {
    return pendingLocalHandoffs.filter { it.sessionId == sessionId }
  }

  /**
   * Handoffs can share a tail of entries because each one copies up to the end of the list.
   * distinctBy keeps the first entry for each id.
   */
  protected fun pendingLocalEntriesFor(sessionId: String?): List<ChatEntry> {
    return pendingLocalHandoffsFor(sessionId)
      .flatMap { handoff -> handoff.localEntries }
      .distinctBy { entry -> entry.id }
  }

  protected fun pendingLocalHandoffsForCurrentSession(): List<PendingLocalHandoff> =
    pendingLocalHandoffsFor(currentConversationSessionId())

  protected fun pendingLocalHandoffOwnerIdsFor(sessionId: String?): List<String> {
    return pendingLocalHandoffsFor(sessionId).mapNotNull { handoff -> handoff.ownerMessageId }
  }

  /**
   * Only handoffs with both an owner id and a canonical id appear. If two share an owner id, the
   * later one wins in toMap.
   */
  protected fun pendingLocalHandoffCanonicalMessageIdsByOwnerIdFor(sessionId: String?): Map<String, String> {
    return pendingLocalHandoffsFor(sessionId)
      .mapNotNull { handoff ->
        handoff.ownerMessageId?.let { ownerId ->
          handoff.canonicalMessageId?.let { canonicalId -> ownerId to canonicalId }
        }
      }
      .toMap()
  }

  /**
   * The first owner in list order stands for the current session.
   */
  protected fun currentLocalHandoffOwnerId(): String? =
    pendingLocalHandoffOwnerIdsFor(currentConversationSessionId()).firstOrNull()

  protected fun retireAcceptedLocalHandoffsForLiveStatuses(statuses: Map<String, LiveSessionContinuityStatus>) {
    // A handoff whose turn id equals the session's active request or is among its completed
    // requests is removed. Handoffs without a resolved turn id always stay.
    pendingLocalHandoffs.removeAll { handoff ->
      val status = handoff.sessionId?.let(statuses::get)
      val correlationId = handoff.resolvedTurnId(latestSnapshot)
      if (correlationId == null) {
        false
      } else if (correlationId == status?.activeRequestId) {
        true
      } else {
        status?.completedRequestIds?.contains(correlationId) == true
      }
    }

    // A session is skipped when any of its remaining handoffs lacks a resolved turn id, so its
    // completed ids stay for later matching. With no handoffs left, all() is true and every
    // completed id is consumed.
    statuses.forEach { entry ->
      val sessionId = entry.key
      val status = entry.value
      val pendingForSession = pendingLocalHandoffsFor(sessionId)
      val allAccepted = pendingForSession.all { handoff -> handoff.resolvedTurnId(latestSnapshot) != null }
      if (!allAccepted) return@forEach
      val acceptedCorrelationIds = pendingForSession.mapNotNull { handoff -> handoff.resolvedTurnId(latestSnapshot) }.toSet()
      repository.consumeCompletedLiveRequestIds(
        sessionId = sessionId,
        requestIds = status.completedRequestIds - acceptedCorrelationIds,
      )
    }
  }

  protected fun retireSettledLocalHandoffs(snapshot: SessionSnapshot) {
    // Settled turn ids are the turn ids of non-user messages plus the source turn ids of receipts.
    val settledCorrelationIds = snapshot.messages
      .filter { message -> message.role != "user" }
      .mapNotNull { message -> message.turnId }
      .toSet() + snapshot.receipts.mapNotNull { receipt -> receipt.sourceTurnId }
    // A user message with a non-empty work trace counts as started.
    val startedUserMessageIds = snapshot.messages
      .filter { message -> message.role == "user" && message.workTrace.isNotEmpty() }
      .map { message -> message.messageId }
      .toSet()
    // Only accepted handoffs of this snapshot's session are removed. Handoffs with no
    // canonicalMessageId survive until markLocalHandoffAccepted or finishLocalHandoff.
    pendingLocalHandoffs.removeAll { handoff ->
      handoff.sessionId == snapshot.session.sessionId &&
        handoff.canonicalMessageId != null &&
        (
          handoff.canonicalMessageId in startedUserMessageIds ||
            handoff.resolvedTurnId(snapshot) in settledCorrelationIds
          )
    }
  }

  /**
   * sessionState defaults to the current value, so callers that pass only entries leave it
   * unchanged. The entries go through reuseStableConversationEntries against the current entries
   * before being written.
   */
  protected fun publishConversation(
    next: List<ChatEntry>,
    sessionState: AgentSessionScreenState = conversationFlow.value.sessionState,
  ) {
    val currentConversation = conversationFlow.value
    val stabilizedEntries = reuseStableConversationEntries(currentConversation.entries, next)
    conversationFlow.value = currentConversation.copy(
      entries = stabilizedEntries,
      sessionState = sessionState,
    )
  }

  /**
   * True when any notice still offers an unresolved cancel action for a queued send. A notice
   * without an actionId does not count.
   */
  protected fun List<ChatEntry>.hasUnresolvedQueuedSendNotice(): Boolean =
    any { entry ->
      entry is ChatEntry.SystemNotice &&
        !entry.resolved &&
        entry.actionId != null &&
        entry.actionKind == SystemNoticeActionKind.CancelQueuedSend
    }
}
