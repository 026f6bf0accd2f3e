package space.pritezo.desktop

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.contentOrNull
import space.pritezo.app.ui.model.ConnectedAppAuthorization

class VxbeDesktopAppRenderer {

    // Fills the window with either the setup gate or the workspace, and hosts the
    // connected-app authorization coordinator next to it.
    @Composable
    private fun renderDesktopContent(
        setupGate: DesktopSetupGate,
        connectedAppAuthorization: State<ConnectedAppAuthorization?>,
        connectedAppsState: State<ScreenState<ConnectedAppsContent>>,
        setupGateContent: @Composable () -> Unit,
        workspaceContent: @Composable BoxWithConstraintsScope.() -> Unit,
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Any gate other than None shows the setup content.
            DesktopSetupGateOrWorkspace(
                setupGate != DesktopSetupGate.None,
                setupGateContent,
                workspaceContent,
            )
        }
        // Reading .value here makes this composable recompose when the authorization or the
        // connected-apps state changes.
        val authorization = connectedAppAuthorization.value
        // Null when contentOrNull() returns null.
        val operation = connectedAppsState.value.contentOrNull()?.operation
        // Keyed on the renderer instance, so the same lambda survives recomposition and the
        // coordinator is not handed a new callback each frame. The parameter shadows the outer
        // authorization, so restarts use the passed value's providerKey.
        val restartAuthorization = remember(this) {
            { authorization: ConnectedAppAuthorization ->
                experience.restartConnectedAppAuthorization(authorization.providerKey)
            }
        }
        val completeAuthorization = remember(this) {
            { flowId: String, providerKey: String ->
                experience.completeConnectedAppAuthorization(flowId, providerKey)
            }
        }
        DesktopConnectedAppAuthorizationCoordinator(
            authorization,
            operation,
            restartAuthorization,
            completeAuthorization,
        )
    }
}
