/*
 * Bundles the connected-apps state: providers and accounts from the API, an optional pending
 * connection flow with its authorization and origin, refresh and operation status, and one
 * message.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ConnectedAccountConnectionFlowDto
import space.pritezo.app.api.ConnectedAccountDto
import space.pritezo.app.api.ConnectedAccountProviderDto
import space.pritezo.app.api.ConnectedAccountUserAuthorizationDto

/**
 * Because messageIsError defaults to true, a message set without that flag reads as an error.
 */
data class ConnectedAppsContent(
    val providers: List<ConnectedAccountProviderDto>,
    val connectedAccounts: List<ConnectedAccountDto>,
    val pendingFlow: ConnectedAccountConnectionFlowDto? = null,
    val pendingAuthorization: ConnectedAccountUserAuthorizationDto? = null,
    val pendingOrigin: ConnectedAppConnectionOrigin? = null,
    val refreshing: Boolean = false,
    val operation: ConnectedAppOperation? = null,
    val message: String? = null,
    val messageIsError: Boolean = true,
)
