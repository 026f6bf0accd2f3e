/*
 * Pairs a session id with a revision that may be null.
 */
package space.pritezo.app.data

data class LiveSessionReconciliationRequest(
    val sessionId: String,
    val revision: Long?,
)
