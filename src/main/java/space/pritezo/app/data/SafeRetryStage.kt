/*
 * Serializable stages of a retry item: awaiting acceptance, or pending local cleanup.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class SafeRetryStage {
    AwaitingAcceptance,
    AcceptedLocalCleanupPending,
}
