/*
 * Holds the item claimed for replay and checks that a replacement item still describes the same
 * request.
 */
package space.pritezo.app.data

class SafeRetryReplayClaim internal constructor(
    val item: SafeRetryItem,
) {
    fun requireSameRequest(replacement: SafeRetryItem) {
        // Only lifecycle fields may differ between the claimed item and its replacement.
        val lifecycleIndependentReplacement = replacement.copy(
            stage = item.stage,
            attemptCount = item.attemptCount,
            nextAttemptAtEpochMillis = item.nextAttemptAtEpochMillis,
            lastFailureKind = item.lastFailureKind,
        )
        // Copying the claimed item's four lifecycle values onto the replacement means that any
        // other differing field makes this comparison fail.
        require(lifecycleIndependentReplacement == item)
        val sameStage = replacement.stage == item.stage
        val acceptedCleanupTransition =
            item.stage == SafeRetryStage.AwaitingAcceptance &&
                replacement.stage == SafeRetryStage.AcceptedLocalCleanupPending
        // The stage may stay the same or move only from AwaitingAcceptance to
        // AcceptedLocalCleanupPending; any other change, including the reverse, fails require.
        require(sameStage || acceptedCleanupTransition)
    }
}
