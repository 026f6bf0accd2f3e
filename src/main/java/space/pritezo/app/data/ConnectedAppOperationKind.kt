package space.pritezo.app.data

/**
 * The action a ConnectedAppOperation is performing for its provider key.
 */
internal enum class ConnectedAppOperationKind {
    Connecting,
    Checking,
    Disconnecting,
}
