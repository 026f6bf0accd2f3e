package space.pritezo.app.ui.model

/**
 * Browser-authorization metadata needed while a connected-app authorization flow is open.
 */
data class ConnectedAppAuthorization(
    val flowId: String,
    val providerKey: String,
    val appName: String,
    val authorizationUrl: String,
    val expiresAt: String,
    val origin: ConnectedAppConnectionOrigin? = null,
)
