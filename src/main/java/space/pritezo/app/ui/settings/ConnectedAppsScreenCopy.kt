/*
 * Holds the fixed English text for the connected-apps settings screen, from section headings and
 * button labels to warnings and failure messages. It also has small functions that build text
 * around an app name, a lifecycle state or a count.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.ui.model.ConnectedAppLifecycle

internal object ConnectedAppsScreenCopy {
    const val TITLE = "Connected apps"
    const val DETAIL =
        "Connect the apps you already use so Buddy can work in them. You can disconnect any time."

    /**
     * Heading and detail for the summary of the user's apps.
     */
    const val REACH_TITLE = "Your apps"
    const val REACH_DETAIL =
        "Connected apps are available when your request calls for them."

    const val SEARCH_LABEL = "Find an app"
    const val SEARCH_PLACEHOLDER = "Search the app library"

    /**
     * These four headings match the groups built by connectedAppsDisplayGroups: connected,
     * suggested, library and advanced.
     */
    const val CONNECTED_SECTION = "Connected"
    const val SUGGESTED_SECTION = "Suggested"
    const val LIBRARY_SECTION = "App library"
    const val ADVANCED_SECTION = "Advanced"
    const val ADVANCED_DETAIL =
        "These apps ask you for an API key during setup."
    const val SHOW_ADVANCED_ACTION = "Show advanced"
    const val HIDE_ADVANCED_ACTION = "Hide advanced"
    const val API_KEY_BADGE = "API KEY"

    /**
     * Texts for a list with nothing to show: one for a search with no match, and one each for
     * loading, offline, signed out and an empty catalog.
     */
    const val EMPTY_SEARCH = "No apps match that search."
    const val CATALOG_LOADING = "Loading your app library..."
    const val CATALOG_OFFLINE =
        "The app library can't load right now. Try again when the connection settles."
    const val CATALOG_NEEDS_SIGN_IN = "Sign in to see the apps you can connect."
    const val EMPTY_LIBRARY = "No apps are available to connect right now."

    const val CONNECTED_LABEL = "Connected"
    const val READY_LABEL = "Ready"
    const val CONNECT_ACTION = "Connect"
    const val ENABLE_ACTION = "Add to Buddy"
    /**
     * In-progress button labels end with three periods, not a single ellipsis character.
     */
    const val CONNECTING_ACTION = "Connecting..."
    const val WAITING_FOR_APPROVAL_ACTION = "Waiting..."
    const val CHECKING_ACTION = "Checking..."
    const val DISCONNECTING_ACTION = "Disconnecting..."
    const val RETRY_ACTION = "Try again"

    /**
     * Button labels for the browser sign-in steps: open it, confirm approval, or restart.
     */
    const val OPEN_AUTHORIZATION_ACTION = "Open browser"
    const val FINISH_AUTHORIZATION_ACTION = "I approved it"
    const val RESTART_AUTHORIZATION_ACTION = "Start again"

    const val DISCONNECT_ACTION = "Disconnect"
    const val DISCONNECT_ALL_ACTION = "Disconnect all"
    const val CONFIRM_DISCONNECT_ACTION = "Yes, disconnect"
    const val CONFIRM_DISCONNECT_ALL_ACTION = "Disconnect all connections"
    const val DISCONNECT_WARNING =
        "Disconnecting stops Buddy from using this account immediately. Anything already saved stays yours."
    const val DISCONNECT_ALL_WARNING =
        "This stops Buddy from using every connection for this app. Afterward, reconnect the one account you want Buddy to use."

    const val BROWSER_OPEN_FAILURE = "The browser couldn't open. Try again."
    /**
     * This text names Start again, so it must change along with RESTART_AUTHORIZATION_ACTION.
     */
    const val AUTHORIZATION_EXPIRED =
        "That sign-in window expired before the connection finished. Start again to open a fresh one."
    const val REFRESHING_MESSAGE = "Checking for connection updates..."

    fun authorizationTitle(appName: String): String =
        "Finish connecting $appName"

    fun authorizationDetail(appName: String): String =
        "Approve access for $appName in the browser, then come back here to finish."

    fun disconnectTitle(appName: String): String =
        "Disconnect $appName?"

    fun disconnectAllTitle(appName: String): String =
        "Disconnect all $appName connections?"

    /**
     * The wording is plural whatever the count, unlike reachCount.
     */
    fun multipleConnectionsLabel(count: Int): String =
        "$count connections need attention"

    /**
     * Chooses singular or plural wording: 0 gives No apps connected yet, 1 gives 1 app connected,
     * and 3 gives 3 apps connected. Negative counts fall to the plural branch.
     */
    fun reachCount(connectedCount: Int): String = when (connectedCount) {
        0 -> "No apps connected yet"
        1 -> "1 app connected"
        else -> "$connectedCount apps connected"
    }

    /**
     * The when has no else branch, so adding a ConnectedAppLifecycle entry stops compilation until
     * a label is added here.
     */
    fun lifecycleLabel(lifecycle: ConnectedAppLifecycle): String = when (lifecycle) {
        ConnectedAppLifecycle.Available -> "Ready to connect"
        ConnectedAppLifecycle.Connecting -> "Starting connection"
        ConnectedAppLifecycle.WaitingForApproval -> "Waiting for approval"
        ConnectedAppLifecycle.Checking -> "Checking connection"
        ConnectedAppLifecycle.Connected -> "Connected"
        ConnectedAppLifecycle.Disconnecting -> "Disconnecting"
        ConnectedAppLifecycle.NeedsAttention -> "Needs attention"
        ConnectedAppLifecycle.Unavailable -> "Unavailable"
    }
}
