/*
 * Turns a connected-apps ScreenState into a catalog display status and, for failure states, pulls
 * out the message to show. Empty and Loaded both defer to the library size.
 */
@file:JvmName("ConnectedAppsCatalogStatusKt")

package space.pritezo.app.ui.settings

import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.ScreenState

fun connectedAppsCatalogStatus(
    state: ScreenState<ConnectedAppsContent>,
    librarySize: Int,
): ConnectedAppsCatalogStatus = when (state) {
    // Idle is shown as Loading, the same as a fetch in progress.
    ScreenState.Idle, ScreenState.Loading -> ConnectedAppsCatalogStatus.Loading
    ScreenState.Offline -> ConnectedAppsCatalogStatus.Offline
    ScreenState.NeedsSignIn -> ConnectedAppsCatalogStatus.NeedsSignIn
    is ScreenState.ServerRejected,
    is ScreenState.Limited,
    is ScreenState.UnexpectedFailure -> ConnectedAppsCatalogStatus.Failure
    // The state alone doesn't decide here: Empty with librarySize 3 yields Content, and Loaded
    // with 0 yields EmptyLibrary.
    ScreenState.Empty, is ScreenState.Loaded -> connectedAppsCatalogStatusForSize(librarySize)
}

fun connectedAppsCatalogFailureMessage(state: ScreenState<ConnectedAppsContent>): String? =
    when (state) {
        is ScreenState.ServerRejected -> state.message
        is ScreenState.Limited -> state.message
        is ScreenState.UnexpectedFailure -> state.message
        ScreenState.Idle,
        ScreenState.Loading,
        ScreenState.Empty,
        ScreenState.Offline,
        ScreenState.NeedsSignIn,
        is ScreenState.Loaded,
        -> null
    }

/**
 * Any size of zero or below counts as an empty library.
 */
private fun connectedAppsCatalogStatusForSize(librarySize: Int): ConnectedAppsCatalogStatus =
    if (librarySize <= 0) {
        ConnectedAppsCatalogStatus.EmptyLibrary
    } else {
        ConnectedAppsCatalogStatus.Content
    }
