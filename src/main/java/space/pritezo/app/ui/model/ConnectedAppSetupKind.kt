package space.pritezo.app.ui.model

/** How a connected app is set up. */
enum class ConnectedAppSetupKind {
    OAuth,
    ApiKey,
    NoAuth,
    /**
     * ConnectedApp uses this when no setup kind is passed.
     */
    Other,
}
