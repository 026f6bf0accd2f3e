package space.pritezo.app.data

private const val DISCONNECT_ALL_FAILURE_MESSAGE =
    "Not every connection could be verified as disconnected. Refresh, then try again for anything still connected."

/** Display name of a provider, falling back to a readable form of its key. */
internal fun ConnectedAppsContent.providerDisplayName(providerKey: String): String {
    val provider = providers.firstOrNull { it.providerKey == providerKey }
    // Blank names are skipped: displayName, then label, then the key with underscores as spaces
    // and a capitalised first letter, e.g. "google_drive" gives "Google drive".
    return provider?.displayName?.takeIf { it.isNotBlank() }
        ?: provider?.label?.takeIf { it.isNotBlank() }
        ?: providerKey.replace('_', ' ').replaceFirstChar { character ->
            character.uppercase()
        }
}

/**
 * Only exactly 1 gets singular wording; zero or negative counts use the plural sentence.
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
 * Blank messages fall back too; every other state always returns the fallback.
 */
internal fun ScreenState.messageOr(fallback: String): String = when (this) {
    is ScreenState.Limited -> message.ifBlank { fallback }
    is ScreenState.ServerRejected -> message.ifBlank { fallback }
    is ScreenState.UnexpectedFailure -> message.ifBlank { fallback }
    else -> fallback
}
