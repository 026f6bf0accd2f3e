/*
 * Replays queued safe-retry items for the current account and completes their local cleanup once
 * the remote side has accepted them. Each pass holds a mutex and replays the items that are due;
 * an item that succeeds goes to settleAcceptedRetry, and a failure goes to handleReplayFailure. An
 * in-memory fence and a backoff map track accepted items whose cleanup has not finished, and each
 * pass trims both to the items still pending. runPendingRetryRecovery repeats these passes,
 * waiting for a queue revision change or the earliest due time between them.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import space.pritezo.app.api.ApiError

abstract class SessionRetryResultCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionLoadingCapability(dependencies) {
    /**
     * Serializes replay passes, so the one-shot replay and the recovery loop never change the
     * fence or the backoff map at the same time.
     */
    private val replayMutex = Mutex()

    // Retries whose remote side was accepted but whose local cleanup has not finished yet.
    private val acceptedLocalCleanupFence = MutableStateFlow<Set<SafeRetryItem>>(emptySet())
    /**
     * Backoff for failed local cleanup, separate from the item's own queue schedule. While an item
     * is fenced, its entry is keyed by the original item; otherwise it is keyed by the accepted
     * copy.
     */
    private val localSettlementRetries = mutableMapOf<SafeRetryItem, LocalSettlementRetry>()

    fun cancelPendingSafeRetry(idempotencyKey: String): SafeRetryCancellationOutcome {
        val accountId = effectiveAccountId()
        val item = retryQueue.pending().firstOrNull { candidate ->
            candidate.accountId == accountId && candidate.idempotencyKey == idempotencyKey
        } ?: return SafeRetryCancellationOutcome.NotPending
        // Once the remote side has accepted an item, cancelling it would skip its cleanup. The
        // fence also covers the gap before the new stage is stored.
        if (item.stage == SafeRetryStage.AcceptedLocalCleanupPending || item in acceptedLocalCleanupFence.value) {
            return SafeRetryCancellationOutcome.AlreadyAccepted
        }
        val outcome = retryQueue.cancel(item)
        val canceled = outcome == SafeRetryCancellationOutcome.Canceled ||
            outcome == SafeRetryCancellationOutcome.CanceledWhileSending
        // The draft is removed only when the cancel succeeded, so a message that is still queued
        // keeps its draft.
        if (canceled && item.kind == SafeRetryKind.SendSessionMessage) {
            draftStore.removeDraft(accountId, idempotencyKey)
        }
        return outcome
    }

    suspend fun replayPendingRetries() {
        replayPendingRetriesOnce()
    }

    suspend fun runPendingRetryRecovery() {
        while (currentCoroutineContext().isActive) {
            // The revision is read before the pass, so a queue change made during the pass starts
            // another pass at once instead of waiting.
            val observedRevision = retryQueue.revision.value
            val nextDelayMillis = replayPendingRetriesOnce()
            val currentRevision = retryQueue.revision.value
            if (currentRevision == observedRevision) {
                // A null delay means nothing is pending, so the loop sleeps until the queue
                // changes.
                if (nextDelayMillis == null) {
                    retryQueue.revision.first { it != currentRevision }
                } else {
                    // The clamp keeps a delay of 0 from producing a zero-length timeout. An item
                    // already due waits 1 ms and is then replayed.
                    withTimeoutOrNull(nextDelayMillis.coerceAtLeast(1L)) {
                        retryQueue.revision.first { it != currentRevision }
                    }
                }
            }
        }
    }

    private suspend fun replayPendingRetriesOnce(): Long? = replayMutex.withLock {
        val accountId = effectiveAccountId()
        // Stop actions are replayed before everything else.
        val pending = retryQueue.pending()
            .filter { it.accountId == accountId }
            .sortedBy { if (it.kind == SafeRetryKind.StopSessionAction) 0 else 1 }
        // This drops fence and backoff entries for items that were finished or cancelled outside
        // this pass.
        acceptedLocalCleanupFence.update { accepted -> accepted.filterTo(mutableSetOf()) { it in pending } }
        localSettlementRetries.keys.retainAll(pending.toSet())
        if (pending.isEmpty()) return@withLock null

        val replayStartedAt = nowEpochMillis()
        // One start time is used for every due check and backoff in this pass.
        val terminalFailureObserved = replayDueRetries(pending, replayStartedAt)

        val remaining = retryQueue.pending().filter { it.accountId == accountId }
        // A pending local cleanup failure counts as a failure, so the screen is not switched to
        // Offline.
        val localRecoveryPending = remaining.any { it in localSettlementRetries }
        presentRetryRecoveryState(remaining, terminalFailureObserved || localRecoveryPending)
        if (remaining.isEmpty()) {
            null
        } else {
            // The wait is the later of the queue due time and the local backoff, minus now, and
            // never below 0. For example, with a due time of 1000, a backoff of 1500 and now at
            // 1200, the wait is 300.
            remaining.minOf { item ->
                val localSettlementRetryAt = localSettlementRetries[item]?.nextAttemptAtEpochMillis ?: 0L
                (maxOf(item.nextAttemptAtEpochMillis, localSettlementRetryAt) - nowEpochMillis())
                    .coerceAtLeast(0L)
            }
        }
    }

    private suspend fun replayDueRetries(pending: List<SafeRetryItem>, replayStartedAt: Long): Boolean {
        var terminalFailureObserved = false
        for (item in pending) {
            val localSettlementRetry = localSettlementRetries[item]
            val localSettlementRetryAt = localSettlementRetry?.nextAttemptAtEpochMillis ?: 0L
            // An item runs only when both its queue time and its local backoff have passed.
            if (item.nextAttemptAtEpochMillis > replayStartedAt || localSettlementRetryAt > replayStartedAt) continue
            terminalFailureObserved = replayRetryItem(item, replayStartedAt) || terminalFailureObserved
        }
        return terminalFailureObserved
    }

    private suspend fun replayRetryItem(item: SafeRetryItem, replayStartedAt: Long): Boolean {
        currentCoroutineContext().ensureActive()
        // If claimReplay returns null, the item is already claimed, and it counts as no failure.
        val claim = retryQueue.claimReplay(item) ?: return false
        try {
            // Accepted items skip the network call and only redo local cleanup, so they are never
            // sent twice.
            if (item.stage == SafeRetryStage.AcceptedLocalCleanupPending ||
                item in acceptedLocalCleanupFence.value
            ) {
                return settleAcceptedRetry(claim, replayStartedAt)
            }
            try {
                safeRetryReplayer.replay(item)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // This check makes sure an error caused by cancellation is not recorded as a
                // replay failure.
                currentCoroutineContext().ensureActive()
                return handleReplayFailure(claim, error.toApiError(errorMapper), replayStartedAt)
            }
            currentCoroutineContext().ensureActive()
            // The item is fenced before settlement. If settlement throws, cancel and later passes
            // still treat it as accepted even though its stored stage is unchanged.
            acceptedLocalCleanupFence.update { it + item }
            return settleAcceptedRetry(claim, replayStartedAt)
        } finally {
            retryQueue.releaseReplay(claim)
        }
    }

    private suspend fun settleAcceptedRetry(
        claim: SafeRetryReplayClaim,
        replayStartedAt: Long,
    ): Boolean {
        val item = claim.item
        val accepted = item.copy(stage = SafeRetryStage.AcceptedLocalCleanupPending)
        var localClaim = claim
        try {
            if (item.stage == SafeRetryStage.AwaitingAcceptance) {
                // This stores the accepted stage. If the store is refused, tracking is dropped and
                // no failure is reported.
                if (!retryQueue.finishReplay(claim, accepted)) {
                    acceptedLocalCleanupFence.update { it - item }
                    localSettlementRetries.remove(item)
                    return false
                }
                acceptedLocalCleanupFence.update { it - item }
                localSettlementRetries.remove(item)
                // The stored item is now the accepted copy, so cleanup needs a fresh claim on it.
                // If that claim returns null, this pass stops.
                localClaim = retryQueue.claimReplay(accepted) ?: return false
            }
            if (accepted.kind == SafeRetryKind.SendSessionMessage) {
                draftStore.removeDraft(accepted.accountId, accepted.idempotencyKey)
            }
            retryQueue.finishReplay(localClaim)
            localSettlementRetries.remove(accepted)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            currentCoroutineContext().ensureActive()
            // The backoff key matches how the next pass looks the item up. For example, 0 earlier
            // attempts give attempt 1, due at replayStartedAt plus retryDelayMillis(0).
            val retainedKey = if (item in acceptedLocalCleanupFence.value) item else accepted
            val previousAttempts = localSettlementRetries[retainedKey]?.attemptCount ?: 0
            localSettlementRetries[retainedKey] = LocalSettlementRetry(
                previousAttempts + 1,
                replayStartedAt + SafeRetryPlanner.retryDelayMillis(previousAttempts),
            )
            mutableState.value = AgentSessionScreenState.UnexpectedFailure("Something went wrong.")
            // Returning true marks this as a terminal failure, so the error state stays in place.
            return true
        } finally {
            retryQueue.releaseReplay(localClaim)
        }
        return false
    }

    private suspend fun presentRetryRecoveryState(
        remaining: List<SafeRetryItem>,
        terminalFailureObserved: Boolean,
    ) {
        // If nothing remains, the screen reloads. If items remain, it shows Offline. If a failure
        // was seen, the failure state already set is kept.
        if (remaining.isEmpty() && !terminalFailureObserved) {
            mutableState.value = try {
                loadState(null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.toAgentSessionScreenState(errorMapper)
            }
        } else if (!terminalFailureObserved) {
            mutableState.value = AgentSessionScreenState.Offline
        }
    }

    private fun handleReplayFailure(
        claim: SafeRetryReplayClaim,
        mapped: ApiError,
        replayStartedAt: Long,
    ): Boolean {
        val item = claim.item
        when (val plan = SafeRetryPlanner.planAfterFailure(item, mapped)) {
            is SafeRetryPlan.RetryAfter -> {
                // The item is written back with one more attempt, the error class name and its
                // next due time.
                retryQueue.finishReplay(
                    claim,
                    item.copy(
                        attemptCount = item.attemptCount + 1,
                        lastFailureKind = mapped::class.simpleName,
                        nextAttemptAtEpochMillis = replayStartedAt + plan.delayMillis,
                    ),
                )
                return false
            }
            SafeRetryPlan.SettleTerminal -> {
                // The error is shown only when the terminal settlement was actually stored.
                val settled = retryQueue.finishReplay(claim)
                if (settled) {
                    mutableState.value = mapped.toAgentSessionScreenState()
                }
                return settled
            }
        }
    }

    /**
     * Holds the attempt count and the next attempt time for the backoff on local cleanup only.
     */
    private data class LocalSettlementRetry(
        val attemptCount: Int,
        val nextAttemptAtEpochMillis: Long,
    )
}
