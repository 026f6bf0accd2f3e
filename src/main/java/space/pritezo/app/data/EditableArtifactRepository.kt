package space.pritezo.app.data

/**
 * Failure states return their own message; Offline gets offline, all others fallback.
 */
private fun ScreenState.artifactFailureMessage(
    fallback: String,
    offline: String,
): String = when (this) {
    is ScreenState.ServerRejected -> message
    is ScreenState.Limited -> message
    is ScreenState.UnexpectedFailure -> message
    ScreenState.Offline -> offline
    ScreenState.Idle,
    ScreenState.Loading,
    ScreenState.Empty,
    ScreenState.NeedsSignIn,
    is ScreenState.Loaded -> fallback
}
