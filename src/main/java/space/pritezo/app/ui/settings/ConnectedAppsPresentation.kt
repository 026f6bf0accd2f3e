/*
 * Sorts the connected-apps catalog into the groups the settings screen shows, and judges whether
 * an authorization is still usable. connectedAppsDisplayGroups first drops hidden apps through
 * connectedAppsForDisplay. It then splits what is left into connected apps, ranked suggestions,
 * the remaining non-API-key library, and API-key apps as advanced.
 */
package space.pritezo.app.ui.settings

import kotlin.time.Instant
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.model.ConnectedAppAvailability
import space.pritezo.app.ui.model.ConnectedAppLifecycle
import space.pritezo.app.ui.model.ConnectedAppSetupKind

/**
 * An app stays visible if it is Connectable or if its lifecycle is anything but Unavailable; only
 * apps failing both tests are dropped.
 */
internal fun connectedAppsForDisplay(apps: List<ConnectedApp>): List<ConnectedApp> =
    apps.filter {
        it.availability == ConnectedAppAvailability.Connectable ||
            it.lifecycle != ConnectedAppLifecycle.Unavailable
    }

internal fun connectedAppsDisplayGroups(apps: List<ConnectedApp>): ConnectedAppsDisplayGroups {
    val visibleApps = connectedAppsForDisplay(apps)
    val available = visibleApps.filterNot(ConnectedApp::isConnected)
    // Ranked API-key apps never appear here, so suggested, library and advanced never overlap.
    // Suggestions follow list order, e.g. outlook (rank 2) before github (rank 4). getValue cannot
    // throw because the filter kept only ranked ids.
    val primarySuggestions = available
        .filter {
            it.setupKind != ConnectedAppSetupKind.ApiKey &&
                it.id in suggestedConnectedAppRanks
        }
        .sortedBy { suggestedConnectedAppRanks.getValue(it.id) }
    return ConnectedAppsDisplayGroups(
        connected = visibleApps.filter(ConnectedApp::isConnected),
        suggested = primarySuggestions,
        library = available
            .filter {
                it.setupKind != ConnectedAppSetupKind.ApiKey &&
                    it.id !in suggestedConnectedAppRanks
            },
        advanced = available.filter { it.setupKind == ConnectedAppSetupKind.ApiKey },
    )
}

internal fun connectedAppAuthorizationStatus(
    authorization: ConnectedAppAuthorization,
    nowEpochMillis: Long,
): ConnectedAppAuthorizationStatus {
    // An expiry string that does not parse counts as expired rather than failing.
    val expiresAt = runCatching { Instant.parse(authorization.expiresAt).toEpochMilliseconds() }.getOrNull()
        ?: return ConnectedAppAuthorizationStatus.Expired
    // Expiry is exclusive: when now equals expiresAt the status is already Expired.
    return if (nowEpochMillis < expiresAt) {
        ConnectedAppAuthorizationStatus.Ready
    } else {
        ConnectedAppAuthorizationStatus.Expired
    }
}

/**
 * Maps each id to its list position, from gmail at 0 through notion at 5.
 */
private val suggestedConnectedAppRanks = listOf(
    "gmail",
    "google_calendar",
    "outlook",
    "outlook_calendar",
    "github",
    "notion",
).withIndex().associate { (rank, id) -> id to rank }
