/*
 * Carries the account, session and total open check-in count for one off-screen attention request.
 */
package space.pritezo.app.notifications

data class OffScreenAttentionRequest(
    val accountId: String,
    val sessionId: String,
    val totalOpenCheckInCount: Int,
)
