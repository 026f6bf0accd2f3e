/*
 * Keeps pending retry items in a lock-free list held in a StateFlow, and each item can carry a
 * replay claim. A caller claims an item with claimReplay, then either finishes it, which removes
 * it and can re-enqueue a replacement, or releases the claim. Each mutation loops on
 * compareAndSet, so concurrent callers retry against the latest list. The revision counter is
 * bumped after enqueue, finish, release and a successful cancel.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class InMemorySafeRetryQueue : SafeRetryQueue {
    private data class Entry(
        val item: SafeRetryItem,
        val claim: SafeRetryReplayClaim? = null,
    )

    /**
     * The list keeps insertion order, and a re-enqueued item moves to the end.
     */
    private val entries = MutableStateFlow<List<Entry>>(emptyList())
    private val mutableRevision = MutableStateFlow(0L)
    override val revision: StateFlow<Long> = mutableRevision

    override fun enqueue(item: SafeRetryItem) {
        entries.update { current ->
            current
                .filterNot { candidate -> candidate.item.hasSameRetryIdentity(item) }
                .plus(Entry(item))
        }
        mutableRevision.update { it + 1 }
    }

    override fun pending(): List<SafeRetryItem> = entries.value.map { it.item }

    // Claiming does not bump the revision; only changes to the pending set do.
    override fun claimReplay(item: SafeRetryItem): SafeRetryReplayClaim? {
        val claim = SafeRetryReplayClaim(item)
        while (true) {
            val current = entries.value
            // Lookup uses equality, not retry identity, and an item that is already claimed yields
            // null, so each entry holds at most one claim.
            val entry = current.firstOrNull { it.item == item } ?: return null
            if (entry.claim != null) return null
            val next = current.map { candidate ->
                if (candidate === entry) candidate.copy(claim = claim) else candidate
            }
            // A failed swap means another writer changed the list, so the loop rereads it and
            // tries again.
            if (entries.compareAndSet(current, next)) return claim
        }
    }

    override fun finishReplay(
        claim: SafeRetryReplayClaim,
        retryAfterFailure: SafeRetryItem?,
    ): Boolean {
        retryAfterFailure?.let(claim::requireSameRequest)
        while (true) {
            val current = entries.value
            // The claim is matched by reference, so a claim whose entry was canceled or replaced
            // returns false.
            val entry = current.firstOrNull { it.claim === claim } ?: return false
            val remaining = current.filterNot { it === entry }
            val next = if (retryAfterFailure == null) {
                remaining
            } else {
                // The replacement goes to the end of the list with no claim.
                remaining + Entry(retryAfterFailure)
            }
            if (entries.compareAndSet(current, next)) {
                mutableRevision.update { it + 1 }
                return true
            }
        }
    }

    override fun releaseReplay(claim: SafeRetryReplayClaim) {
        while (true) {
            val current = entries.value
            val entry = current.firstOrNull { it.claim === claim } ?: return
            val next = current.map { candidate ->
                if (candidate === entry) candidate.copy(claim = null) else candidate
            }
            if (entries.compareAndSet(current, next)) {
                mutableRevision.update { it + 1 }
                return
            }
        }
    }

    override fun cancel(item: SafeRetryItem): SafeRetryCancellationOutcome {
        while (true) {
            val current = entries.value
            val entry = current.firstOrNull { it.item.hasSameRetryIdentity(item) }
                ?: return SafeRetryCancellationOutcome.NotPending
            // Entries in this stage are left in place and are not removed.
            if (entry.item.stage == SafeRetryStage.AcceptedLocalCleanupPending) {
                return SafeRetryCancellationOutcome.AlreadyAccepted
            }
            val next = current.filterNot { it === entry }
            if (entries.compareAndSet(current, next)) {
                mutableRevision.update { it + 1 }
                // A claimed entry means a replay was in flight when it was removed.
                return if (entry.claim == null) {
                    SafeRetryCancellationOutcome.Canceled
                } else {
                    SafeRetryCancellationOutcome.CanceledWhileSending
                }
            }
        }
    }
}
