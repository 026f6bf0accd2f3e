/*
 * Keeps one instance's memory of each session's check-in count and versions between refreshes and
 * compares every new refresh against it. Callers feed refreshes in order through evaluate, which
 * resets the shared state when the scope changes and hands ready refreshes to evaluateReadyScope.
 * That step normalizes the snapshots, detects changes with the two snapshot predicates, replaces
 * the stored map, and picks one session to headline the request.
 */
package space.pritezo.app.notifications

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

/**
 * Turns a session-list refresh into at most one off-screen notification request.
 *
 * A refresh before the catalog is ready is ignored, and an account change is not
 * a new event: it starts a fresh baseline. The first ready refresh for a scope
 * only records the observed state and stays quiet.
 */
class OffScreenAttentionTracker {
    /**
     * Identifies the account the stored observations belong to.
     */
    private var activeScopeId: String? = null

    private var baselineComplete: Boolean = false

    private var observedBySessionId = emptyMap<String, ObservedAttention>()

    fun evaluate(
        scopeId: String?,
        catalogReady: Boolean,
        appVisible: Boolean,
        snapshots: List<OffScreenAttentionSnapshot>,
        notificationsEnabled: Boolean = true,
    ): OffScreenAttentionRequest? {
        // The reset runs before the readiness check, so any scope change drops old observations
        // even when this refresh returns null. A not-ready refresh for the same scope leaves the
        // state untouched.
        if (scopeId != activeScopeId) {
            activeScopeId = scopeId
            baselineComplete = false
            observedBySessionId = emptyMap()
        }
        if (scopeId == null || !catalogReady) return null
        return evaluateReadyScope(
            scopeId = scopeId,
            appVisible = appVisible,
            snapshots = snapshots,
            notificationsEnabled = notificationsEnabled,
        )
    }

    private fun evaluateReadyScope(
        scopeId: String,
        appVisible: Boolean,
        snapshots: List<OffScreenAttentionSnapshot>,
        notificationsEnabled: Boolean,
    ): OffScreenAttentionRequest? {
        // Values below zero are clamped to zero, so -3 open check-ins count as none in both the
        // comparisons and the total.
        val scopedSnapshots = snapshots
            .filter { it.accountId == scopeId }
            .map {
                it.copy(
                    openCheckInCount = it.openCheckInCount.coerceAtLeast(0),
                    attentionVersion = it.attentionVersion.coerceAtLeast(0L),
                    buddyStartedMessageVersion = it.buddyStartedMessageVersion.coerceAtLeast(0L),
                )
            }
        // If a sessionId repeats, associate keeps the last snapshot for it.
        val nextObserved = scopedSnapshots.associate { snapshot ->
            snapshot.sessionId to ObservedAttention(
                openCheckInCount = snapshot.openCheckInCount,
                attentionVersion = snapshot.attentionVersion,
                buddyStartedMessageVersion = snapshot.buddyStartedMessageVersion,
            )
        }
        if (!baselineComplete) {
            observedBySessionId = nextObserved
            baselineComplete = true
            return null
        }

        // A session missing from the previous refresh has a null previous, which counts as unseen.
        val newlyNoticed = scopedSnapshots.filter { snapshot ->
            val previous = observedBySessionId[snapshot.sessionId]
            snapshot.hasNewCheckIn(previous) || snapshot.hasNewBuddyStartedMessage(previous)
        }
        observedBySessionId = nextObserved
        // The observed state advances even when nothing is presented, so a later
        // refresh does not alert again for the same changes.
        if (
            newlyNoticed.isEmpty() ||
            !NotificationPresencePolicy.shouldPresentOffScreenKnock(appVisible, notificationsEnabled)
        ) {
            return null
        }
        // The highest attentionVersion wins, and ties go to the larger sessionId. For versions 5
        // and 5 with ids "a" and "b", "b" is chosen.
        val headline = newlyNoticed.maxWithOrNull(
            compareBy<OffScreenAttentionSnapshot> { it.attentionVersion }
                .thenBy { it.sessionId },
        ) ?: return null
        // The total sums open check-ins across all sessions in the scope, not only the newly
        // noticed ones.
        return OffScreenAttentionRequest(
            accountId = headline.accountId,
            sessionId = headline.sessionId,
            totalOpenCheckInCount = scopedSnapshots.sumOf { it.openCheckInCount },
        )
    }

    /**
     * A lower count alone never fires. With a previous state of 2 check-ins at version 4, a
     * refresh showing 1 check-in at version 5 still fires because the version rose.
     */
    private fun OffScreenAttentionSnapshot.hasNewCheckIn(previous: ObservedAttention?): Boolean =
        openCheckInCount > 0 && (
            previous == null ||
                openCheckInCount > previous.openCheckInCount ||
                attentionVersion > previous.attentionVersion
        )

    /**
     * An unseen session compares against 0, so any positive version fires.
     */
    private fun OffScreenAttentionSnapshot.hasNewBuddyStartedMessage(
        previous: ObservedAttention?,
    ): Boolean = buddyStartedMessageVersion > (previous?.buddyStartedMessageVersion ?: 0L)

    private data class ObservedAttention(
        val openCheckInCount: Int,
        val attentionVersion: Long,
        val buddyStartedMessageVersion: Long,
    )
}
