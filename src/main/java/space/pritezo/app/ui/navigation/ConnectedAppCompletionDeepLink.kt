package space.pritezo.app.ui.navigation

/** Values read from a `vxbe://connected-apps/complete` deep link. */
data class ConnectedAppCompletionDeepLink(
    val flowId: String,
    val providerKey: String,
    val connectionId: String?,
)
