package space.pritezo.app.ui.model

/** Whether a connected app can currently be connected. */
enum class ConnectedAppAvailability {
    Connectable,
    /**
     * Separate from ConnectedAppLifecycle.Unavailable; ConnectedApp defaults to Connectable.
     */
    Unavailable,
}
