package space.pritezo.app.ui.model

/** Session ID and resolution reference tied to a connection flow. */
data class ConnectedAppConnectionOrigin(
    val sessionId: String,
    val resolutionReference: String,
)
