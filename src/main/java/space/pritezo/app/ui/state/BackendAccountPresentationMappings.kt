/*
 * Turns backend connected-account and artifact data into UI models: saved items, connected-app
 * rows and an authorization prompt. toConnectedApps groups accounts with the "connected" status by
 * service key and builds one row per provider through toConnectedApp. It then appends rows for
 * active accounts whose key matches no provider. Each row's lifecycle comes from
 * connectedAppLifecycle, which checks an in-progress operation first, then the pending flow
 * status, then the account status, then the provider's enabled flag. Provider keys and account
 * service keys are matched as the same identifier.
 */
package space.pritezo.app.ui.state

import java.util.Locale
import space.pritezo.app.api.ConnectedAccountDto
import space.pritezo.app.api.ConnectedAccountProviderDto
import space.pritezo.app.data.ConnectedAppConnectionOrigin
import space.pritezo.app.data.ConnectedAppOperation
import space.pritezo.app.data.ConnectedAppOperationKind
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.TaskArtifactModel
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.model.ConnectedAppAvailability
import space.pritezo.app.ui.model.ConnectedAppLifecycle
import space.pritezo.app.ui.model.ConnectedAppSetupKind
import space.pritezo.app.ui.model.ConnectionRequirement
import space.pritezo.app.ui.model.SavedItem

/**
 * Marks an account as active. It filters accounts, forces the lifecycle input when any connection
 * exists and is also compared against pending flow status.
 */
private const val CONNECTED_ACCOUNT_STATUS = "connected"

/**
 * A known byteSize wins the size label; only a null byteSize falls back to the delivery label.
 */
fun TaskArtifactModel.toSavedItem(): SavedItem =
    SavedItem(
        name = title,
        kindLabel = kind.toKindLabel(),
        sizeLabel = byteSize?.toByteSizeLabel() ?: delivery.toDeliveryLabel(),
        actionId = actionId,
        fileId = artifactId,
    )

/**
 * The default count is 0 or 1 from the account alone; toConnectedApps passes the real count, which
 * can be 2 or more while account is null.
 */
fun ConnectedAccountProviderDto.toConnectedApp(
    account: ConnectedAccountDto?,
    activeConnectionCount: Int = if (account == null) 0 else 1,
    pendingFlowStatus: String? = null,
    operation: ConnectedAppOperation? = null,
): ConnectedApp {
    // Any active connection sends the "connected" status to the lifecycle even when account is
    // null because several accounts matched.
    return ConnectedApp(
        id = providerKey,
        name = displayName.ifBlank { label },
        lifecycle = connectedAppLifecycle(
            accountStatus = if (activeConnectionCount > 0) CONNECTED_ACCOUNT_STATUS else account?.status,
            pendingFlowStatus = pendingFlowStatus,
            enabled = enabled,
            operation = operation,
        ),
        whatItCanDo = description.ifBlank {
            // A blank description falls back to the first capability note, then to fixed text when
            // there are no notes.
            capabilityNotes.firstOrNull() ?: "Connect this app when work needs it."
        },
        lastUsedLabel = if (activeConnectionCount == 1) {
            // The label appears only for exactly one connection; it prefers lastUsedAt, else
            // createdAt with a "Connected" prefix, else null.
            account?.lastUsedAt?.toShortLabel()
                ?: account?.createdAt?.let { "Connected ${it.toShortLabel()}" }
        } else {
            null
        },
        kindLabel = kind.toScopeLabel(),
        connectionRequirement = when (connectionRequirement) {
            "none" -> ConnectionRequirement.None
            else -> ConnectionRequirement.Account
        },
        setupKind = setupKind.toConnectedAppSetupKind(),
        iconKey = iconKey,
        iconUrl = iconUrl,
        availability = when {
            // Availability reflects only the provider's enabled flag, not whether an account is
            // connected.
            enabled -> ConnectedAppAvailability.Connectable
            else -> ConnectedAppAvailability.Unavailable
        },
        operationMessage = operation?.errorMessage,
        activeConnectionCount = activeConnectionCount,
    )
}

/**
 * Matching uses Locale.ROOT lowercase, so "OAuth" or "API_KEY" map the same on any device locale;
 * unknown values become Other.
 */
private fun String.toConnectedAppSetupKind(): ConnectedAppSetupKind =
    when (lowercase(Locale.ROOT)) {
        "oauth" -> ConnectedAppSetupKind.OAuth
        "api_key" -> ConnectedAppSetupKind.ApiKey
        "no_auth" -> ConnectedAppSetupKind.NoAuth
        else -> ConnectedAppSetupKind.Other
    }

fun ConnectedAppsContent.toConnectedApps(): List<ConnectedApp> {
    // Used only to test whether an account's service key has a provider; with duplicate keys,
    // associateBy keeps the last.
    val providerByKey = providers.associateBy { it.providerKey }
    // Accounts in any other status are dropped, so a provider with only an "error" account gets
    // count 0 and account null.
    val activeAccountsByServiceKey = connectedAccounts
        .filter { it.status == CONNECTED_ACCOUNT_STATUS }
        .groupBy { it.serviceKey }

    val menuApps = providers.map { provider ->
        val activeAccounts = activeAccountsByServiceKey[provider.providerKey].orEmpty()
        // The pending flow and operation reach only the provider whose key equals theirs; all
        // others get null.
        provider.toConnectedApp(
            account = activeAccounts.singleOrNull(),
            activeConnectionCount = activeAccounts.size,
            pendingFlowStatus = pendingFlow?.takeIf { it.providerKey == provider.providerKey }?.status,
            operation = operation?.takeIf { it.providerKey == provider.providerKey },
        )
    }
    // Active accounts whose key has no provider still appear, after all provider rows.
    val orphanedConnectedApps = activeAccountsByServiceKey
        .filterKeys { serviceKey -> serviceKey !in providerByKey }
        .map { (serviceKey, activeAccounts) ->
            missingProviderConnectedApp(serviceKey, activeAccounts)
        }

    return menuApps + orphanedConnectedApps
}

// Connected accounts whose provider is no longer in the provider list.
private fun missingProviderConnectedApp(
    serviceKey: String,
    activeAccounts: List<ConnectedAccountDto>,
): ConnectedApp {
    // With two accounts this is null, so the name comes from the service key, lastUsedLabel is
    // null and kindLabel is "App".
    val account = activeAccounts.singleOrNull()
    return ConnectedApp(
        id = serviceKey,
        name = account?.label?.takeIf { it.isNotBlank() } ?: serviceKey.toScopeLabel(),
        lifecycle = ConnectedAppLifecycle.Connected,
        whatItCanDo = "This app is still connected. You can remove it any time.",
        lastUsedLabel = account?.let {
            it.lastUsedAt?.toShortLabel() ?: "Connected ${it.createdAt.toShortLabel()}"
        },
        kindLabel = account?.kind?.takeIf { it.isNotBlank() }?.toScopeLabel() ?: "App",
        connectionRequirement = ConnectionRequirement.Account,
        iconKey = serviceKey,
        availability = ConnectedAppAvailability.Unavailable,
        activeConnectionCount = activeAccounts.size,
    )
}

/**
 * The first matching branch wins. For example, a "failed" pending flow gives NeedsAttention even
 * when accountStatus is "connected".
 */
private fun connectedAppLifecycle(
    accountStatus: String?,
    pendingFlowStatus: String?,
    enabled: Boolean,
    operation: ConnectedAppOperation?,
): ConnectedAppLifecycle =
    when {
        operation?.inProgress == true -> when (operation.kind) {
            ConnectedAppOperationKind.Connecting -> ConnectedAppLifecycle.Connecting
            ConnectedAppOperationKind.Checking -> ConnectedAppLifecycle.Checking
            ConnectedAppOperationKind.Disconnecting -> ConnectedAppLifecycle.Disconnecting
        }
        // An open flow outranks the stored account status, so a reconnect in progress shows
        // WaitingForApproval.
        pendingFlowStatus == "ready_for_user" || pendingFlowStatus == "waiting_for_callback" ->
            ConnectedAppLifecycle.WaitingForApproval
        pendingFlowStatus == "failed" || pendingFlowStatus == "expired" || pendingFlowStatus == "cancelled" ->
            ConnectedAppLifecycle.NeedsAttention
        pendingFlowStatus == CONNECTED_ACCOUNT_STATUS -> ConnectedAppLifecycle.Connected
        accountStatus == "pending" -> ConnectedAppLifecycle.Connecting
        accountStatus == "error" -> ConnectedAppLifecycle.NeedsAttention
        accountStatus == "needs_attention" -> ConnectedAppLifecycle.NeedsAttention
        // These statuses are treated like having no account, falling back to the enabled flag.
        accountStatus == "revoked" || accountStatus == "disconnected" || accountStatus == "disabled" ->
            when {
                enabled -> ConnectedAppLifecycle.Available
                else -> ConnectedAppLifecycle.Unavailable
            }
        accountStatus == CONNECTED_ACCOUNT_STATUS -> ConnectedAppLifecycle.Connected
        // Any other non-null status, such as an unrecognized string, is shown as NeedsAttention.
        accountStatus != null -> ConnectedAppLifecycle.NeedsAttention
        enabled -> ConnectedAppLifecycle.Available
        else -> ConnectedAppLifecycle.Unavailable
    }

/**
 * Returns null unless a pending flow, a pending authorization and a non-blank URL are all present.
 * The app name prefers a non-blank displayName, then label, then a label derived from the flow's
 * key. Origin is set only for RuntimeRequirement origins.
 */
fun ConnectedAppsContent.toConnectedAppAuthorization(): ConnectedAppAuthorization? {
    val flow = pendingFlow ?: return null
    val authorization = pendingAuthorization ?: return null
    val url = authorization.authorizationUrl?.takeIf { it.isNotBlank() } ?: return null
    val provider = providers.firstOrNull { it.providerKey == flow.providerKey }
    return ConnectedAppAuthorization(
        flowId = flow.flowId,
        providerKey = flow.providerKey,
        appName = provider?.displayName?.takeIf { it.isNotBlank() }
            ?: provider?.label
            ?: flow.providerKey.toScopeLabel(),
        authorizationUrl = url,
        expiresAt = authorization.expiresAt,
        origin = (pendingOrigin as? ConnectedAppConnectionOrigin.RuntimeRequirement)
            ?.let { origin ->
                space.pritezo.app.ui.model.ConnectedAppConnectionOrigin(
                    sessionId = origin.sessionId,
                    resolutionReference = origin.resolutionReference,
                )
            },
    )
}
