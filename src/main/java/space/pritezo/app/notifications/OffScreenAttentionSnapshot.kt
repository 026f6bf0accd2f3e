package space.pritezo.app.notifications

/**
 * Inputs for rebuilding one session's off-screen attention notification.
 */
data class OffScreenAttentionSnapshot(
    val accountId: String,
    val sessionId: String,
    val openCheckInCount: Int,
    val attentionVersion: Long,
    val buddyStartedMessageVersion: Long = 0L,
)
