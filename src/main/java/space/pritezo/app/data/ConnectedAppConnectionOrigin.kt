/*
 * Records where a connection request came from: a runtime requirement or a pending interaction,
 * each tied to a session id.
 */
package space.pritezo.app.data

/** Source for creating a new connection. */
sealed interface ConnectedAppConnectionOrigin {
    data class RuntimeRequirement(
        val sessionId: String,
        val resolutionReference: String,
    ) : ConnectedAppConnectionOrigin

    data class PendingInteraction(
        val sessionId: String,
        val interactionId: String,
    ) : ConnectedAppConnectionOrigin
}
