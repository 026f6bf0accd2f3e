/*
 * Contract for a retry queue: items are enqueued and listed, and a replay runs under a claim from
 * claimReplay that is later passed to finishReplay or releaseReplay.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.StateFlow

interface SafeRetryQueue {
    val revision: StateFlow<Long>

    fun enqueue(item: SafeRetryItem)

    fun pending(): List<SafeRetryItem>

    fun claimReplay(item: SafeRetryItem): SafeRetryReplayClaim?

    fun finishReplay(
        claim: SafeRetryReplayClaim,
        retryAfterFailure: SafeRetryItem? = null,
    ): Boolean

    fun releaseReplay(claim: SafeRetryReplayClaim)

    fun cancel(item: SafeRetryItem): SafeRetryCancellationOutcome
}
