/*
 * Identifies one interaction within a session by pairing both ids.
 */
package space.pritezo.app.data

internal data class SessionInteractionIdentity(
    val sessionId: String,
    val interactionId: String,
)
