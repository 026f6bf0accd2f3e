package space.pritezo.app.data

/** The connection-status read of one pending `connect` item. */
enum class PendingConnectionStatus {
    NeedsConnection,
    Connecting,
    Checking,
    Unknown,
}
