/*
 * Keeps one observable screen state for connected apps, holding the provider catalog, the user's
 * connected accounts, any in-flight operation and any pending authorization. Each public suspend
 * function runs under a single mutex. It first publishes an interim state (Loading, refreshing or
 * an operation marker), then calls the API and reloads content through loadConnectedApps, and
 * finally publishes a Loaded or failure state. Failures go through retainedOrFailure, which keeps
 * the prior content where it can and attaches the message either to the operation or to the
 * screen. The provider catalog is cached in a field and refetched across all pages on refresh, on
 * connect, or when the cache is empty. Cancellation is always rethrown rather than turned into a
 * failure state.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.ConfirmConnectedAccountConnectionRequestDto
import space.pritezo.app.api.ConnectedAccountApi
import space.pritezo.app.api.ConnectedAccountProviderDto
import space.pritezo.app.api.StartConnectedAccountConnectionRequestDto

private const val DISCONNECT_ALL_FAILURE_MESSAGE =
    "Not every connection could be verified as disconnected. Refresh, then try again for anything still connected."

/** Display name of a provider, falling back to a readable form of its key. */
internal fun ConnectedAppsContent.providerDisplayName(providerKey: String): String {
    // Takes the first provider whose key matches; with no match, both fallbacks below are skipped
    // and the key itself is formatted.
    val provider = providers.firstOrNull { it.providerKey == providerKey }
    // Tries displayName, then label, each only if not blank, then turns the key into words:
    // "google_drive" becomes "Google drive", because only the first character is uppercased.
    return provider?.displayName?.takeIf { it.isNotBlank() }
        ?: provider?.label?.takeIf { it.isNotBlank() }
        ?: providerKey.replace('_', ' ').replaceFirstChar { character ->
            character.uppercase()
        }
}

/**
 * Picks singular or plural wording. With a count of 1 the user is told to disconnect that one
 * connection, and otherwise to retry Disconnect all; the caller in this class passes it only when
 * the count is above zero.
 */
internal fun remainingConnectionsMessage(
    appName: String,
    remainingConnectionCount: Int,
): String = if (remainingConnectionCount == 1) {
    "1 $appName connection is still active. Disconnect it, then reconnect the " +
        "one account you want Buddy to use."
} else {
    "$remainingConnectionCount $appName connections are still active. Try Disconnect " +
        "all again, then reconnect the one account you want Buddy to use."
}

/**
 * Uses the state's own message only for the three failure kinds that carry one, and only when it
 * isn't blank; any other state yields the fallback.
 */
internal fun ScreenState<*>.messageOr(fallback: String): String = when (this) {
    is ScreenState.Limited -> message.ifBlank { fallback }
    is ScreenState.ServerRejected -> message.ifBlank { fallback }
    is ScreenState.UnexpectedFailure -> message.ifBlank { fallback }
    else -> fallback
}

/** Owns the connected-app provider catalog and the user's connections. */
class ConnectedAccountRepository(
    private val api: ConnectedAccountApi,
    private val errorMapper: ApiErrorMapper,
) {
    /**
     * Single source of truth written by every operation below; it stays Idle until the first
     * refresh or action.
     */
    private val mutableState = MutableStateFlow<ScreenState<ConnectedAppsContent>>(ScreenState.Idle)
    /**
     * Serialises all public operations so one operation's interim and final states, and its writes
     * to the cached catalog, never interleave with another's.
     */
    private val operationMutex = Mutex()
    /**
     * Read-only view for observers, who see each intermediate value, such as the refreshing flag
     * or an operation marker, before the final result.
     */
    val state: StateFlow<ScreenState<ConnectedAppsContent>> = mutableState.asStateFlow()

    /** Reloads the provider catalog and connections, keeping any pending authorization. */
    suspend fun refreshConnectedApps() {
        // The lock is held across both state writes and the network reload, so no other operation
        // can publish in between.
        operationMutex.withLock {
            // Captured before the interim state replaces it, because the catch below needs the old
            // content to fall back to.
            val previous = mutableState.value.contentOrNull()
            // With content already shown, the list stays visible with refreshing set and any old
            // operation or message cleared; with none, the screen shows Loading.
            mutableState.value = previous?.let { content ->
                ScreenState.Loaded(
                    content.copy(
                        refreshing = true,
                        operation = null,
                        message = null,
                    ),
                )
            } ?: ScreenState.Loading
            // The pending flow, authorization and origin are copied from the content seen before the
            // refresh, so an authorization in progress survives a reload.
            mutableState.value = try {
                // refreshProviders = true forces a full catalog refetch, unlike the account-only
                // reloads after confirm or disconnect.
                ScreenState.Loaded(
                    loadConnectedApps(refreshProviders = true).copy(
                        pendingFlow = previous?.pendingFlow,
                        pendingAuthorization = previous?.pendingAuthorization,
                        pendingOrigin = previous?.pendingOrigin,
                    ),
                )
            } catch (error: CancellationException) {
                // Rethrown so cancelling the caller's coroutine stops the work instead of being
                // shown as a refresh failure.
                throw error
            } catch (error: Exception) {
                // With no operation passed, the error becomes the screen-level message over the
                // previous content, or becomes the published failure state if nothing was loaded
                // before.
                retainedOrFailure(
                    previous = previous,
                    error = error,
                    fallbackMessage = "Your connected apps couldn't refresh right now. Try again in a bit.",
                )
            }
        }
    }

    /** Starts a connection only while the refreshed catalog still lists this provider as enabled. */
    suspend fun connectProvider(
        providerKey: String,
        origin: ConnectedAppConnectionOrigin? = null,
    ): ConnectedAccountConnectOutcome {
        // The outcome produced inside the lock is what the caller receives.
        return operationMutex.withLock {
            val previous = mutableState.value.contentOrNull()
            publishOperation(
                previous = previous,
                providerKey = providerKey,
                kind = ConnectedAppOperationKind.Connecting,
            )
            try {
                // The catalog is refetched first, so a provider that was disabled or removed since
                // the screen loaded is refused before any connection starts.
                val currentCatalog = loadConnectedApps(refreshProviders = true)
                // A provider that is still listed but has enabled = false fails this check just as
                // a missing provider does.
                if (currentCatalog.providers.none { it.providerKey == providerKey && it.enabled }) {
                    // Publishing the fresh catalog without an operation clears the Connecting
                    // marker and shows the provider's current state.
                    mutableState.value = ScreenState.Loaded(currentCatalog)
                    // Returns from withLock and so from the function with Unavailable; the start
                    // endpoint is never called.
                    return@withLock ConnectedAccountConnectOutcome.Unavailable
                }
                val response = api.startConnectedAccountConnection(
                    StartConnectedAccountConnectionRequestDto(
                        providerKey = providerKey,
                    ),
                )
                // Reloads accounts only, reusing the catalog cached by the refetch above.
                val loaded = loadConnectedApps()
                // Authorization counts as required whenever the server sent user-authorization
                // data or the flow status is anything but "connected"; for example, a flow with
                // status "pending" and no authorization data still yields AuthorizationRequired.
                if (response.userAuthorization != null || response.flow.status != "connected") {
                    // The flow, authorization and origin are stored in content, so a later refresh
                    // keeps them and confirmConnectedProvider can hand the origin back.
                    mutableState.value = ScreenState.Loaded(
                        loaded.copy(
                            pendingFlow = response.flow,
                            pendingAuthorization = response.userAuthorization,
                            pendingOrigin = origin,
                        ),
                    )
                    ConnectedAccountConnectOutcome.AuthorizationRequired
                } else {
                    // A plain Loaded state drops any earlier pending flow, authorization and
                    // origin.
                    mutableState.value = ScreenState.Loaded(loaded)
                    ConnectedAccountConnectOutcome.ConnectedWithoutAuthorization
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error is attached to a Connecting operation for this provider on the
                // pre-call content, so it can be shown next to that provider; without prior
                // content the failure state itself is published.
                mutableState.value = retainedOrFailure(
                    previous = previous,
                    error = error,
                    fallbackMessage = "That connection couldn't start. Try again.",
                    operation = ConnectedAppOperation(
                        providerKey = providerKey,
                        kind = ConnectedAppOperationKind.Connecting,
                    ),
                )
                ConnectedAccountConnectOutcome.Failed
            }
        }
    }

    /** Confirms a connection flow and returns the pending origin only when no operation error remains. */
    suspend fun confirmConnectedProvider(
        flowId: String,
        providerKey: String,
        connectionId: String? = null,
    ): ConnectedAppConnectionOrigin? {
        return operationMutex.withLock {
            val previous = mutableState.value.contentOrNull()
            // Read before anything changes, because a successful confirm publishes freshly loaded
            // content that has no pendingOrigin.
            val priorOrigin = previous?.pendingOrigin
            publishOperation(
                previous = previous,
                providerKey = providerKey,
                kind = ConnectedAppOperationKind.Checking,
            )
            // On success the pending flow, authorization and origin are discarded along with the
            // old content.
            mutableState.value = try {
                api.confirmConnectedAccountConnection(
                    ConfirmConnectedAccountConnectionRequestDto(
                        flowId = flowId,
                        providerKey = providerKey,
                        connectionId = connectionId,
                    ),
                )
                ScreenState.Loaded(loadConnectedApps())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // preferFallbackMessage ignores any server message, so the user always reads that
                // setup is still available, and the previous content, including its pending flow,
                // is kept.
                retainedOrFailure(
                    previous = previous,
                    error = error,
                    fallbackMessage = "That connection couldn't be verified yet. The setup is still available here.",
                    operation = ConnectedAppOperation(
                        providerKey = providerKey,
                        kind = ConnectedAppOperationKind.Checking,
                    ),
                    preferFallbackMessage = true,
                )
            }
            // The failure path either attaches an error message to the operation or leaves no
            // content. So the origin is handed back only after a successful confirm.
            val confirmedContent = mutableState.value.contentOrNull()
            val operationError = confirmedContent?.operation?.errorMessage
            // Example: if a PendingInteraction origin was captured and the confirm succeeds, the
            // caller gets that PendingInteraction back even though the published state no longer
            // holds it.
            if (confirmedContent != null && operationError == null) priorOrigin else null
        }
    }

    /** Disconnects the requested provider's connected account. */
    suspend fun disconnectProvider(providerKey: String) {
        operationMutex.withLock {
            val previous = mutableState.value.contentOrNull()
            publishOperation(
                previous = previous,
                providerKey = providerKey,
                kind = ConnectedAppOperationKind.Disconnecting,
            )
            mutableState.value = try {
                val response = api.disconnectConnectedAccount(providerKey)
                // Any status other than "disconnected" throws, and the catch below treats that
                // like an API failure, so the provider is reported as still connected.
                check(response.status == "disconnected") { "connected_account_disconnect_status_invalid" }
                ScreenState.Loaded(loadConnectedApps())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Here preferFallbackMessage stays false, so a non-blank message from the mapped
                // failure wins over the fallback text.
                retainedOrFailure(
                    previous = previous,
                    error = error,
                    fallbackMessage = "That app couldn't be disconnected. It is still connected.",
                    operation = ConnectedAppOperation(
                        providerKey = providerKey,
                        kind = ConnectedAppOperationKind.Disconnecting,
                    ),
                )
            }
        }
    }

    /** Disconnects every connection of a provider and reports any connections that remain. */
    suspend fun disconnectAllProviderConnections(providerKey: String) {
        operationMutex.withLock {
            val previous = mutableState.value.contentOrNull()
            publishOperation(
                previous = previous,
                providerKey = providerKey,
                kind = ConnectedAppOperationKind.Disconnecting,
            )
            mutableState.value = try {
                val response = api.disconnectAllConnectedAccounts(providerKey)
                // A negative count from the server is treated as a failure rather than as zero.
                check(response.remainingConnectionCount >= 0) { "connected_account_remaining_count_invalid" }
                val refreshed = loadConnectedApps()
                // The name comes from the refreshed catalog and falls back to the formatted key.
                val providerName = refreshed.providerDisplayName(providerKey)
                // The larger of the server's count and the locally counted "connected" accounts
                // for this provider wins, so either source reporting leftovers produces an error.
                // For example, if the server says 0 but the refreshed list still shows 2, the
                // count is 2 and the plural message is shown.
                val remainingCount = maxOf(
                    response.remainingConnectionCount,
                    refreshed.connectedAccounts.count {
                        it.serviceKey == providerKey && it.status == "connected"
                    },
                )
                // Only a count of zero from both sources gives the non-error success message.
                if (remainingCount == 0) {
                    ScreenState.Loaded(
                        refreshed.copy(
                            message = "$providerName is disconnected. Reconnect the one account you want Buddy to use.",
                            messageIsError = false,
                        ),
                    )
                } else {
                    ScreenState.Loaded(
                        refreshed.copy(
                            message = remainingConnectionsMessage(providerName, remainingCount),
                            messageIsError = true,
                        ),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The fallback text is forced even when a server message exists; the prior content
                // stays, with a Disconnecting operation carrying it.
                retainedOrFailure(
                    previous = previous,
                    error = error,
                    fallbackMessage = "Not every connection could be verified as disconnected. Refresh, then try again for anything still connected.",
                    operation = ConnectedAppOperation(
                        providerKey = providerKey,
                        kind = ConnectedAppOperationKind.Disconnecting,
                    ),
                    preferFallbackMessage = true,
                )
            }
        }
    }

    /**
     * With prior content, marks the given provider with an operation of this kind and clears
     * refreshing and the screen message, while the pending flow fields carry over through copy;
     * with no prior content, shows Loading.
     */
    private fun publishOperation(
        previous: ConnectedAppsContent?,
        providerKey: String,
        kind: ConnectedAppOperationKind,
    ) {
        mutableState.value = previous?.let { content ->
            ScreenState.Loaded(
                content.copy(
                    refreshing = false,
                    operation = ConnectedAppOperation(
                        providerKey = providerKey,
                        kind = kind,
                    ),
                    message = null,
                ),
            )
        } ?: ScreenState.Loading
    }

    /**
     * Turns an exception into the state to publish, keeping the previous content when there is
     * any.
     */
    private fun retainedOrFailure(
        previous: ConnectedAppsContent?,
        error: Exception,
        fallbackMessage: String,
        operation: ConnectedAppOperation? = null,
        preferFallbackMessage: Boolean = false,
    ): ScreenState<ConnectedAppsContent> {
        val failure = error.toScreenState(errorMapper)
        // NeedsSignIn is returned as is even when content exists, so it replaces the screen;
        // without previous content, any failure is published directly.
        if (failure == ScreenState.NeedsSignIn || previous == null) return failure
        // The failure's own message is used unless it is blank or preferFallbackMessage is set.
        val message = if (preferFallbackMessage) fallbackMessage else failure.messageOr(fallbackMessage)
        // The message goes to exactly one place: the operation when one is given, otherwise the
        // screen-level message.
        return ScreenState.Loaded(
            previous.copy(
                refreshing = false,
                operation = operation?.copy(errorMessage = message),
                message = message.takeIf { operation == null },
            ),
        )
    }

    /**
     * coroutineScope runs the catalog and account fetches in parallel; if either throws, the other
     * is cancelled and the error reaches the caller's catch.
     */
    private suspend fun loadConnectedApps(refreshProviders: Boolean = false): ConnectedAppsContent = coroutineScope {
        val providers = async {
            // Even with refreshProviders false, an empty cache triggers a fetch, as on the first
            // call; a server catalog that comes back empty is therefore refetched on every reload.
            if (refreshProviders || providerCatalog.isEmpty()) providerCatalog = loadEveryProviderPage()
            providerCatalog
        }
        // Accounts are fetched fresh on every call.
        val accounts = async { api.listConnectedAccounts().connectedAccounts }
        ConnectedAppsContent(
            providers = providers.await(),
            connectedAccounts = accounts.await(),
        )
    }

    /**
     * Catalog cache shared by all operations; it is written only inside loadConnectedApps, which
     * runs only under the mutex.
     */
    private var providerCatalog: List<ConnectedAccountProviderDto> = emptyList()

    private suspend fun loadEveryProviderPage(): List<ConnectedAccountProviderDto> {
        val providers = mutableListOf<ConnectedAccountProviderDto>()
        // Holds every cursor already followed, so a server that sends the same cursor again is
        // detected.
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        do {
            val page = api.listConnectedAccountProviders(cursor)
            providers += page.providers
            // A null or blank next cursor ends the loop. A repeated cursor makes check throw, so
            // pages returning A, B, A fail at the second A instead of looping forever.
            cursor = page.nextCursor?.takeIf { it.isNotBlank() }?.also { nextCursor ->
                check(seenCursors.add(nextCursor)) { "connected_app_catalog_cursor_repeated" }
            }
        } while (cursor != null)
        // When pages overlap, the first provider seen for each key is kept.
        return providers.distinctBy { it.providerKey }
    }
}
