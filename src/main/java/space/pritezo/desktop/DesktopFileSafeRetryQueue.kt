/*
 * Persists retry items as a list in one file and keeps replay claims only in memory, so claims are
 * lost on restart while queued items survive. Every method locks the instance, and nested calls to
 * pending() work because JVM monitors are reentrant. Callers take a claim with claimReplay, then
 * end it with finishReplay, or with releaseReplay to hand the item back. The revision flow goes up
 * after each change, so observers can re-read pending().
 */
package space.pritezo.desktop

import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.SafeRetryCancellationOutcome
import space.pritezo.app.data.SafeRetryItem
import space.pritezo.app.data.SafeRetryQueue
import space.pritezo.app.data.SafeRetryReplayClaim
import space.pritezo.app.data.SafeRetryStage
import space.pritezo.app.data.SecretAwareInputSafety
import space.pritezo.app.data.hasSameRetryIdentity

internal class DesktopFileSafeRetryQueue(private val file: Path) : SafeRetryQueue {
    /**
     * Keyed by full item equality, so a claim follows one exact queued version of an item, not its
     * retry identity.
     */
    private val claims = mutableMapOf<SafeRetryItem, SafeRetryReplayClaim>()
    private val mutableRevision = MutableStateFlow(0L)
    override val revision: StateFlow<Long> = mutableRevision

    override fun enqueue(item: SafeRetryItem) {
        synchronized(this) {
            // The text is projected before it is stored, so the unfiltered text never reaches the
            // file.
            val safeItem = item.copy(userText = item.userText?.let(SecretAwareInputSafety::project))
            val current = pending()
            // The older copy with the same retry identity is dropped and the new item goes to the
            // end of the list.
            writeSafeListIfChanged(file, SafeRetryItem.serializer(), current, current.filterNot { it.hasSameRetryIdentity(safeItem) } + safeItem)
            // Claims on the replaced version are dropped, so an in-flight finishReplay on it
            // returns false.
            claims.keys.removeAll { it.hasSameRetryIdentity(safeItem) }
            mutableRevision.value += 1
        }
    }

    override fun pending(): List<SafeRetryItem> = synchronized(this) {
        readSafeList(file, SafeRetryItem.serializer()).map {
            // The text is projected again on read, so entries written by other code are filtered
            // too.
            it.copy(userText = it.userText?.let(SecretAwareInputSafety::project))
        }
    }

    override fun claimReplay(item: SafeRetryItem): SafeRetryReplayClaim? = synchronized(this) {
        // Only an exact pending item with no live claim can be claimed; otherwise the result is
        // null.
        if (item !in pending() || item in claims) return null
        SafeRetryReplayClaim(item).also { claims[item] = it }
    }

    override fun finishReplay(claim: SafeRetryReplayClaim, retryAfterFailure: SafeRetryItem?): Boolean = synchronized(this) {
        retryAfterFailure?.let(claim::requireSameRequest)
        // The identity check stops an old claim from finishing the item. Because it returns before
        // the try, it never removes another claim.
        if (claims[claim.item] !== claim) return false
        try {
            val current = pending()
            // The item was canceled or replaced meanwhile. The finally block still clears this
            // claim.
            if (claim.item !in current) return false
            writeSafeListIfChanged(
                file,
                SafeRetryItem.serializer(),
                current,
                buildList {
                    addAll(current.filterNot { it == claim.item })
                    // The follow-up item goes to the end, so a failed retry moves behind the
                    // others.
                    retryAfterFailure?.let(::add)
                },
            )
            mutableRevision.value += 1
            true
        } finally {
            claims.remove(claim.item)
        }
    }

    override fun cancel(item: SafeRetryItem): SafeRetryCancellationOutcome = synchronized(this) {
        val current = pending()
        val queued = current.firstOrNull { it.hasSameRetryIdentity(item) } ?: return SafeRetryCancellationOutcome.NotPending
        // An accepted item awaiting cleanup stays queued.
        if (queued.stage == SafeRetryStage.AcceptedLocalCleanupPending) return SafeRetryCancellationOutcome.AlreadyAccepted
        writeSafeListIfChanged(file, SafeRetryItem.serializer(), current, current.filterNot { it == queued })
        val replayClaim = claims.remove(queued)
        mutableRevision.value += 1
        // A claim found here means a replay was running when the item was removed.
        if (replayClaim == null) SafeRetryCancellationOutcome.Canceled else SafeRetryCancellationOutcome.CanceledWhileSending
    }

    override fun releaseReplay(claim: SafeRetryReplayClaim) {
        synchronized(this) {
            if (claims[claim.item] === claim) {
                claims.remove(claim.item)
                // The file is unchanged, but observers still get a new revision because the item
                // can be claimed again.
                mutableRevision.value += 1
            }
        }
    }
}
