/*
 * Identifies an accepted message by session and message ids, with an optional turn id.
 */
package space.pritezo.app.data

data class AcceptedMessageReference(
    val sessionId: String,
    val messageId: String,
    val turnId: String?,
)
