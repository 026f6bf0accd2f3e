/*
 * Runs the desktop sign-in dialog for a connected app authorization. It opens the sign-in address
 * in the browser once per flow and keeps a clock ticking so the dialog can switch to its expired
 * form. It also offers reopen, confirm or restart buttons. The coordinator owns three pieces of
 * state and hands them down: the flow last opened automatically, any browser failure text, and the
 * current time. The ticker effect and the auto-open effect update that state, while the dialog
 * reads it and derives its status from the shared clock rather than reading the system time
 * itself.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import space.pritezo.app.data.ConnectedAppOperation
import space.pritezo.app.data.ConnectedAppOperationKind
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.settings.ConnectedAppAuthorizationStatus
import space.pritezo.app.ui.settings.connectedAppAuthorizationStatus
import space.pritezo.app.ui.settings.ConnectedAppsScreenCopy

/**
 * One second between clock refreshes, so the dialog notices expiry at most about one tick late.
 */
private const val AUTHORIZATION_EXPIRY_TICK_MILLIS = 1_000L

@Composable
internal fun DesktopConnectedAppAuthorizationCoordinator(
    authorization: ConnectedAppAuthorization?,
    operation: ConnectedAppOperation?,
    onRestart: (ConnectedAppAuthorization) -> Unit,
    onFinish: (flowId: String, providerKey: String) -> Unit
) {
    // Not keyed on the flow, so it outlives a change of flowId and lets the auto-open effect tell
    // a new flow from one it already opened.
    var lastAutomaticallyOpenedFlowId by remember { mutableStateOf<String?>(null) }
    // Keyed on flowId, so starting a new flow clears the old browser failure and resets the clock.
    var browserMessage by remember(authorization?.flowId) { mutableStateOf<String?>(null) }
    var nowEpochMillis by remember(authorization?.flowId) { mutableLongStateOf(System.currentTimeMillis()) }

    // Both effects are called before the null return so that a null authorization changes their
    // keys, which cancels any running loop before the effects return early.
    AuthorizationExpiryTicker(
        authorization = authorization,
        onNowChanged = { nowEpochMillis = it }
    )
    AuthorizationAutoOpenEffect(
        authorization = authorization,
        lastOpenedFlowId = lastAutomaticallyOpenedFlowId,
        onOpened = { lastAutomaticallyOpenedFlowId = it },
        onBrowserMessage = { browserMessage = it }
    )
    // With no authorization nothing is drawn, but the effects above have already been called.
    if (authorization == null) return

    // A manual open reuses the same helper: success sets the message to null, clearing an earlier
    // failure, and failure replaces it.
    AuthorizationDialog(
        authorization = authorization,
        operation = operation,
        browserMessage = browserMessage,
        nowEpochMillis = nowEpochMillis,
        onRestart = onRestart,
        onFinish = onFinish,
        onOpen = { browserMessage = openAuthorization(authorization.authorizationUrl) }
    )
}

@Composable
private fun AuthorizationExpiryTicker(
    authorization: ConnectedAppAuthorization?,
    onNowChanged: (Long) -> Unit
) {
    // Refreshes the clock every tick until the authorization has expired, then once more.
    LaunchedEffect(authorization?.flowId, authorization?.expiresAt) {
        // If the authorization is already expired at launch, the loop body is skipped and only the
        // final refresh runs.
        val active = authorization ?: return@LaunchedEffect
        while (connectedAppAuthorizationStatus(active, System.currentTimeMillis()) != ConnectedAppAuthorizationStatus.Expired) {
            onNowChanged(System.currentTimeMillis())
            delay(AUTHORIZATION_EXPIRY_TICK_MILLIS)
        }
        onNowChanged(System.currentTimeMillis())
    }
}

@Composable
private fun AuthorizationAutoOpenEffect(
    authorization: ConnectedAppAuthorization?,
    lastOpenedFlowId: String?,
    onOpened: (String) -> Unit,
    onBrowserMessage: (String?) -> Unit
) {
    // Keyed only on flowId, so a new expiresAt or lastOpenedFlowId alone does not rerun it, and
    // lastOpenedFlowId is the value captured at launch.
    LaunchedEffect(authorization?.flowId) {
        val active = authorization ?: return@LaunchedEffect
        if (!shouldAutomaticallyOpenConnectedAppAuthorization(active, lastOpenedFlowId, System.currentTimeMillis())) return@LaunchedEffect
        // The flow is recorded before the browser is tried, so a failed open is not retried
        // automatically for the same flow.
        onOpened(active.flowId)
        onBrowserMessage(openAuthorization(active.authorizationUrl))
    }
}

@Composable
private fun AuthorizationDialog(
    authorization: ConnectedAppAuthorization,
    operation: ConnectedAppOperation?,
    browserMessage: String?,
    nowEpochMillis: Long,
    onRestart: (ConnectedAppAuthorization) -> Unit,
    onFinish: (flowId: String, providerKey: String) -> Unit,
    onOpen: () -> Unit
) {
    // Status comes from the ticked clock, so it only changes when the ticker pushes a new time.
    val status = connectedAppAuthorizationStatus(authorization, nowEpochMillis)
    val checking = operation.isChecking(authorization.providerKey)

    // The empty dismiss handler keeps outside clicks from closing the dialog, which stays up while
    // authorization is non-null.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { AuthorizationConfirmButton(authorization, status, checking, onRestart, onFinish) },
        dismissButton = { AuthorizationOpenButton(status, onOpen) },
        title = { Text(ConnectedAppsScreenCopy.authorizationTitle(authorization.appName)) },
        text = { AuthorizationDialogText(authorization, operation, browserMessage, status) }
    )
}

@Composable
private fun AuthorizationDialogText(
    authorization: ConnectedAppAuthorization,
    operation: ConnectedAppOperation?,
    browserMessage: String?,
    status: ConnectedAppAuthorizationStatus
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(authorizationDetail(authorization, status))
        // An operation error is shown only when it belongs to this authorization's provider.
        operation
            ?.takeIf { it.providerKey == authorization.providerKey }
            ?.errorMessage
            ?.let { DesktopStatusMessage(it, true) }
        browserMessage?.let { DesktopStatusMessage(it, true) }
    }
}

/**
 * Expired status gets fixed text. Every other status uses the app-specific copy.
 */
private fun authorizationDetail(
    authorization: ConnectedAppAuthorization,
    status: ConnectedAppAuthorizationStatus
): String = if (status == ConnectedAppAuthorizationStatus.Expired) {
    "That sign-in window expired before the connection finished. Start again to open a fresh one."
} else {
    ConnectedAppsScreenCopy.authorizationDetail(authorization.appName)
}

@Composable
private fun AuthorizationConfirmButton(
    authorization: ConnectedAppAuthorization,
    status: ConnectedAppAuthorizationStatus,
    checking: Boolean,
    onRestart: (ConnectedAppAuthorization) -> Unit,
    onFinish: (flowId: String, providerKey: String) -> Unit
) {
    // Once expired, the confirm slot becomes a restart button, whether or not a check is running.
    if (status == ConnectedAppAuthorizationStatus.Expired) {
        VxbeButton(onClick = { onRestart(authorization) }) { Text("Start again") }
        return
    }
    // Disabled while this provider is being checked, so finish cannot be sent twice for one check.
    VxbeButton(
        onClick = { onFinish(authorization.flowId, authorization.providerKey) },
        enabled = !checking
    ) {
        Text(if (checking) "Checking..." else "I approved it")
    }
}

@Composable
private fun AuthorizationOpenButton(status: ConnectedAppAuthorizationStatus, onOpen: () -> Unit) {
    // Only the Ready status gets an open button. For any other status the dismiss slot is left
    // empty.
    if (status == ConnectedAppAuthorizationStatus.Ready) {
        VxbeOutlinedButton(onClick = onOpen) { Text("Open again") }
    }
}

/**
 * A null operation is never checking. Otherwise the provider, the Checking kind and inProgress
 * must all match.
 */
private fun ConnectedAppOperation?.isChecking(providerKey: String?): Boolean =
    this != null && this.providerKey == providerKey && kind == ConnectedAppOperationKind.Checking && inProgress

/**
 * True only for a flow not yet opened that is Ready now. For example, flowId "a" with
 * lastOpenedFlowId "a" gives false.
 */
fun shouldAutomaticallyOpenConnectedAppAuthorization(
    authorization: ConnectedAppAuthorization,
    lastOpenedFlowId: String?,
    nowEpochMillis: Long
): Boolean = authorization.flowId != lastOpenedFlowId &&
    connectedAppAuthorizationStatus(authorization, nowEpochMillis) == ConnectedAppAuthorizationStatus.Ready

/**
 * Returns null on success and the failure text on any failure, so callers can assign the result
 * straight to the message state.
 */
private fun openAuthorization(address: String): String? {
    return openDesktopWebAddress(address).fold(
        onSuccess = { null },
        onFailure = { "The browser couldn't open. Try again." }
    )
}
